#!/bin/bash
# Unpacks the AARs, makes R and the resource apk, and an empty host library for "tensorflow_inference".
set -e
cd "$(dirname "$0")"
for aar in target/dependency/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk
cc -shared -o target/libtensorflow_inference.so -x c /dev/null
