#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AARs that maven-dependency-plugin copied,
# makes R (for the app, the pull-to-refresh module and each AAR's package) and the resource apk
# with Debian's aapt, and tells Robolectric where the manifest and apk are.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack_classes() {  # AAR_DIR DEST
  [ ! -f "$1/classes.jar" ] || { unzip -qo "$1/classes.jar" -d "$2" && rm -rf "$2/META-INF"; }
}

res_args=() packages=com.handmark.pulltorefresh.library
for aar in "$target"/aar/main/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for aar in "$target"/aar/test/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/vipcard.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/vipcard.ap_
android_custom_package=com.cyvavo.vipcard
PROPS
