#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): unpacks the classes of the AARs that
# maven-dependency-plugin copied to target/aar into target/classes (then removes the copies),
# packages the app's res, assets and manifest with the AARs' res against Debian's framework-res.apk,
# writes the R classes of the library packages (the app's own R.java is tracked) and the file
# through which Robolectric finds the manifest, the resource APK and the assets.
set -euo pipefail
framework=$1
root=$(cd "$(dirname "$0")" && pwd)
target=$root/target
# Removed however this ends, so that the next build sees only the AARs it copies.
trap 'rm -rf "$target/aar"' EXIT
rm -rf "$target/aar-x" "$target/aapt-r" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aapt-r" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" -F "$target/resources.ap_" -J "$target/aapt-r"

# Every library reads its R at run time: the same ids under each library's package.
for package in "${packages[@]}"; do
    out=$target/generated-sources/r/${package//.//}
    mkdir -p "$out"
    sed "s/^package com\.priterel\.player;/package $package;/" "$target/aapt-r/R.java" > "$out/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
EOF
