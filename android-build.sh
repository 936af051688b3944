#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths and makes R and
# the resource package with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/unpacked && mkdir -p $T/aar/unpacked $T/classes $T/test-classes $T/generated-sources/r
res_args=() packages=()
for kind in app test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $dest
    done
    if [ $kind = app ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=apps.qrcode.barcode.scanner
PROPS
