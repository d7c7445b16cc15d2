#!/usr/bin/env bash
# Puts each AAR's classes on the class paths and makes R and the resource apk with aapt.
# Args: aars-dir gen-dir resource-apk framework-res classes-dir test-classes-dir
set -euo pipefail
aars=$1 gen=$2 apk=$3 framework=$4 classes=$5 testclasses=$6
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$classes" "$testclasses" "$aars/x"
res=() pkgs=()
for scope in main test; do
  [ -d "$aars/$scope" ] || continue
  out=$classes; [ $scope = test ] && out=$testclasses
  while read -r aar; do
    x="$aars/x/$(basename "$aar" .aar)"
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    if [ $scope = main ]; then
      [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done < <(find "$aars/$scope" -name '*.aar' | sort)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" --custom-package com.welnerio.cl.fh \
  --extra-packages "$extra" -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" -F "$apk"
