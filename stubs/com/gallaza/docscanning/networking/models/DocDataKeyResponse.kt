// Stand-in for the document scanning module: the backend's key part for encrypting scanned data.
package com.gallaza.docscanning.networking.models

class DocDataKeyResponse(val est: String)
