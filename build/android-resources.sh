#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes go into the class folders, their res into the
# aapt call) and makes R and the resource package with Debian's aapt. Called by pom.xml.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

unpack() { # aar, class folder
  local dir="$target/aars/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
  fi
  return 0
}

res=(-S src/main/res)
packages=()
for aar in "$target"/aar-files/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in "$target"/aar-files/test/*.aar; do
  [ -f "$target/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" \
  "${assets[@]}" -F "$target/android/resources.ap_"
