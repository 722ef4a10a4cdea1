#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml): puts the unpacked AARs' classes on the
# class path, has Debian's aapt make R and the resource table from res/ and the AARs' res, and
# tells Robolectric where they are.
set -euo pipefail
framework_res=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$base/res")
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  if [ "$file" -nt "$aar" ]; then rm -rf "$aar"; unzip -qo "$file" -d "$aar"; fi
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$target/classes"; fi
  if [ -d "$aar/res" ]; then res_args+=(-S "$aar/res"); fi
done
assets_args=()
if [ -d "$base/assets" ]; then assets_args=(-A "$base/assets"); fi

aapt package -f -m --auto-add-overlay -M "$base/AndroidManifest.xml" "${res_args[@]}" "${assets_args[@]}" \
  -I "$framework_res" -J "$target/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.preference:android.support.v7.recyclerview:android.support.coordinatorlayout \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/AndroidManifest.xml
android_custom_package=com.mivorio.dev137436.app344456
android_merged_assets=$base/assets
PROPS
