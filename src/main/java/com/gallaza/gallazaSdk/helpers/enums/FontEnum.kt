/*
 * Names the two font choices: the default face and its bold form.
 */
package com.gallaza.gallazaSdk.helpers.enums

enum class FontEnum {
    DEFAULT,
    DEFAULT_BOLD
}
