#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars: their classes and libs/*.jar go
# into $1/classes (so the module's jar carries them), their res/ is compiled by aapt2 into
# $1/flata/<artifact>.flata, and their packages are listed in $1/packages.txt for aapt2's
# --extra-packages.
set -euo pipefail
target=$1
rm -rf "$target/unpacked" "$target/flata"
mkdir -p "$target/unpacked" "$target/flata" "$target/classes"
: > "$target/packages.txt"
for aar in "$target"/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # unzip exits 1 on warnings (an empty jar) and 11 when no excluded name occurs: both are fine.
    rc=0
    unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class' 2>/dev/null || rc=$?
    [ "$rc" -eq 0 ] || [ "$rc" -eq 1 ] || [ "$rc" -eq 11 ] || exit "$rc"
  done
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$target/packages.txt"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res.apk is API 29: values-v31 and android:lStar (API 31) can't link against it.
    rm -rf "$dir/res/values-v31"
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
    fi
    aapt2 compile --dir "$dir/res" -o "$target/flata/$name.flata"
  fi
done
sort -u -o "$target/packages.txt" "$target/packages.txt"
