#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (their classes onto the class path)
# and links the app's resources with theirs through Debian's aapt, which writes R.java.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$t/aars/$name.aar" ]; then out="$t/classes"; else out="$t/test-classes"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -f "$t/aars/$name.aar" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
