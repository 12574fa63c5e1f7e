#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): Maven puts no AAR on a class path, so this unpacks the
# AARs that maven-dependency-plugin copied into target/aar/{main,test}, puts their classes into
# target/classes and target/test-classes, and links src/main/res with their resources using Debian's
# aapt. That gives target/resources.ap_ (the table Robolectric loads) and the library R classes; the
# committed com/example/R.java stays as it is and res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-r"

res_args=()
packages=()
for kind in main test; do
    classes="$target/classes"
    [ "$kind" = test ] && classes="$target/test-classes"
    for aar in "$target/aar/$kind"/*.aar; do
        dir="$target/aar-unpacked/$kind/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 wants <item type="id"> for ids and has no android:lStar (API 31).
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' \
                -e '/android:lStar/d' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-r" \
    -F "$target/resources.ap_"
rm -f "$target/generated-r/com/example/R.java"
find "$target/generated-r" -name R.java > "$target/generated-r/sources.txt"
javac -nowarn -d "$target/classes" @"$target/generated-r/sources.txt"
