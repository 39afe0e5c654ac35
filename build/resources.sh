#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path) and runs aapt: R classes and the resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=()
for scope in compile runtime provided test; do
  [ -d "$T/aar/$scope" ] || continue
  out="$T/classes"
  if [ "$scope" = test ]; then out="$T/test-classes"; fi
  for aar in "$T/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -d "$out"; fi
    for jar in "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out"; fi
    done
    if [ "$scope" = test ]; then continue; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] \
        && [ "$(unzip -p "$dir/classes.jar" | grep -a -c "${pkg//.//}/R\\$")" != 0 ]; then
      pkgs+=("$pkg")
    fi
    case "$name" in androidx.*) continue;; esac
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
