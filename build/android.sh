#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml, exec-maven-plugin):
# unpacks the classes of the support AARs (and Robolectric's test AARs), then lets Debian's aapt
# generate R.java and the resource package (.ap_) that Robolectric reads.
#   $1 target directory, $2 framework-res.apk to link against
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for scope in main test; do
  [ -d "$target/aars/$scope" ] || continue
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  while IFS= read -r aar; do
    rel=${aar#"$target/aars/$scope/"}
    # the test scope lists the main AARs again: those are unpacked once, for main
    [ "$scope" = test ] && [ -f "$target/aars/main/$rel" ] && continue
    dir=$target/aar-unpacked/$scope/${rel%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done < <(find "$target/aars/$scope" -name '*.aar' | sort)
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  -F "$target/app.ap_"
