#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>, puts their classes
# beside the project's, and links the app's and the libraries' resources with aapt into
# target/resources.ap_ and the libraries' R classes (the app's R.java is committed).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
framework=/usr/share/android-framework-res/framework-res.apk
out=target/generated-sources/r
mkdir -p target/classes target/test-classes "$out"
res=() packages=()
for aar in target/aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
  classes=target/classes
  [[ $aar == target/aar/test/* ]] && classes=target/test-classes
  if [[ -f $dir/classes.jar ]]; then (cd "$classes" && jar xf "$root/$dir/classes.jar"); fi
  if [[ -d $dir/res ]]; then
    # aapt reads no aapt2 shorthand <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# android:attr/lStar, which framework-res (Android 10) lacks: see stubs/lstar
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -F target/lstar.apk
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -I target/lstar.apk -J "$out" --custom-package androidx.appcompat \
  --extra-packages "$extra" -F target/resources.ap_
