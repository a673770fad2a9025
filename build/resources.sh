#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks every .aar that Maven copied to
# <build dir>/aar-files, puts its classes on the class path (<build dir>/classes) and makes R
# and <build dir>/resources.ap_ with aapt. The build dir is the argument (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
mkdir -p "$out/classes" "$out/aars" "$out/generated-sources/r"
res=(-S src/main/res)
for f in "$out"/aar-files/*.aar; do
  d="$out/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
rm -rf "$out/classes/META-INF"
pkgs=()
for aar in "$out"/aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$out/classes"; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$out/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
