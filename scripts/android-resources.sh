#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes into
# target/classes, and runs aapt over the SDK's resources plus every AAR's resources. aapt writes the
# R classes (com.gallazaSdk and each library package) and target/resources.ap_, which Robolectric
# reads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res="$1"
target="$PWD/target"
unpacked="$target/aar-unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# AARs that only the tests use (Robolectric's androidx.test monitor) give their classes to the tests.
for aar in "$target"/test-aars/*.aar; do
  if [ ! -f "$target/aars/$(basename "$aar")" ]; then
    unzip -p "$aar" classes.jar > "$unpacked/test-classes.jar"
    unzip -q -o "$unpacked/test-classes.jar" -d "$target/test-classes" -x 'META-INF/*'
  fi
done

# Robolectric reads assets from the same package: the SDK's own (the scanning templates) and the
# tests' assets, which stand in for a host app's (its font).
asset_args=()
for assets in src/main/assets src/test/assets; do
  if [ -d "$assets" ]; then
    asset_args+=(-A "$assets")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework_res" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gallazaSdk
EOF
