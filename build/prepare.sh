#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths, copies the app's sources (less build/excluded.txt) to
# target/app-src, runs Debian's aapt to make R and the resource apk, and builds the native stand-in.
set -euo pipefail
shopt -s nullglob
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
ASM_CP=${2:-}
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -d "$dir/res" ]; then
    # aapt2-only constructs that aapt v1 rejects
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
    find "$dir/res" \( -path '*/layout*' -o -path '*/xml*' -o -path '*/menu*' \) -name '*.xml' \
      -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  fi
  case "$name" in
    com.daimajia.swipelayout*)
      # built on the old support library: point it at the AndroidX classes
      java -cp "$ASM_CP" build/Jetify.java "$dir/classes.jar" "$dir/classes-x.jar"
      mv "$dir/classes-x.jar" "$dir/classes.jar" ;;
  esac
  case "$name" in
    androidx.test*) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  touch "$dir"
done

# The app's sources, less the files that are left out of the build for now.
rm -rf $T/app-src; cp -r src/main/java $T/app-src
for d in stubs/*/java; do
  case $d in stubs/server/*) ;; *) cp -r $d/. $T/app-src/ ;; esac
done
(cd $T/app-src && sed '/^#/d' ../../build/excluded.txt | tr '\n' '\0' | xargs -0 -r rm -f)

# Resources: the app's first, then each AAR's (leftmost wins).
manifest=src/main/AndroidManifest.xml
if [ ! -f $manifest ]; then
  mkdir -p $T/min; manifest=$T/min/AndroidManifest.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.ralrerix.android"/>' > $manifest
fi
args=(-S src/main/res)
[ -d src/main/res ] || { mkdir -p $T/empty-res; args=(-S $T/empty-res); }
pkgs=()
for dir in $T/aar/*/; do
  case "$dir" in *androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --custom-package com.ralrerix.android -M $manifest -I "$FRAMEWORK_RES" "${args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

if [ -f stubs/native/build.sh ]; then
  bash stubs/native/build.sh $T/native
fi
