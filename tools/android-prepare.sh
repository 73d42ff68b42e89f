#!/usr/bin/env bash
# Called by the pom: unpacks the AARs in target/aars/<scope>/, their classes to target/aar-classes (test
# scope: aar-test-classes), then aapt makes R.java and target/resources.ap_ from the app's and the AARs' res/.
set -euo pipefail
base=$1 out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "run: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$out/aar" "$out/aar-classes" "$out/aar-test-classes" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-classes" "$out/aar-test-classes" "$out/generated-sources/r"
res=() pkgs=()
for scope in compile test; do
  for aar in "$out/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    dest="$out/aar-classes"; [ "$scope" = test ] && dest="$out/aar-test-classes"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      # META-INF is left out: a .kotlin_module there would be read by kotlinc
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null
    done
    if [ "$scope" = compile ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" \
  -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$out/resources.ap_"
