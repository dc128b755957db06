#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources:
#   android-res.sh <basedir> <build dir> [<app's own extra R packages, colon-separated>]
# Input:  <build dir>/aar-files/main/*.aar  (compile-scope AARs, copied by maven-dependency-plugin)
#         <build dir>/aar-files/all/*.aar   (same + test-scope AARs, e.g. androidx.test:monitor)
# 1. unpacks each AAR into <build dir>/aars/<groupId.artifactId>/
# 2. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes),
#    which Maven puts on the compile and test class paths
# 3. runs aapt on the app's res + every AAR's res: R.java for the app and for --extra-packages into
#    <build dir>/generated-sources/r, and the resource apk <build dir>/resources.ap_ that Robolectric reads
set -euo pipefail

BASEDIR=${1:?basedir}
OUT=${2:?build dir}
APP_EXTRA_PACKAGES=${3:-}   # packages of the app's own embedded libraries that read their own R class
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

need_install() {
  ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]
}
if need_install && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
  echo "android-res.sh: installing aapt android-framework-res unzip with apt-get" >&2
  mkdir -p "$OUT"
  if ! { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip; } \
       >"$OUT/apt-get.log" 2>&1; then
    cat "$OUT/apt-get.log" >&2
  fi
fi
if need_install; then
  echo "android-res.sh: needs aapt, unzip and $FRAMEWORK_RES:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

shopt -s nullglob
classes="$OUT/classes"
test_classes="$OUT/test-classes"
mkdir -p "$classes" "$test_classes"

unpack_aar() { # <aar file> <class output dir>
  local aar=$1 dest_classes=$2 name dir jar
  name=$(basename "$aar" .aar)
  dir="$OUT/aars/$name"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest_classes"; fi
  done
}

rm -rf "$OUT/aars"
for aar in "$OUT"/aar-files/main/*.aar; do
  unpack_aar "$aar" "$classes"
done
for aar in "$OUT"/aar-files/all/*.aar; do
  [ -f "$OUT/aar-files/main/$(basename "$aar")" ] || unpack_aar "$aar" "$test_classes"
done

res_args=(-S "$BASEDIR/src/main/res")   # the first -S wins: app resources override library ones
packages=(${APP_EXTRA_PACKAGES//:/ })
for aar in "$OUT"/aar-files/main/*.aar; do
  dir="$OUT/aars/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # an AAR with a non-empty R.txt has classes that read <its package>.R
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

gen="$OUT/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"

aapt_cmd=(aapt package -f -m --auto-add-overlay
  -M "$BASEDIR/src/main/AndroidManifest.xml"
  -I "$FRAMEWORK_RES"
  "${res_args[@]}"
  "${asset_args[@]}"
  --extra-packages "$extra_packages"
  -J "$gen"
  -F "$OUT/resources.ap_")
if ! "${aapt_cmd[@]}"; then
  echo "android-res.sh: aapt failed: ${aapt_cmd[*]}" >&2
  exit 1
fi
