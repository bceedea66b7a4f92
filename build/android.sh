#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs, puts their classes on the class
# paths, compiles the resources with aapt (R classes and the resource package Robolectric reads)
# and builds AndroidLame's native library against libmp3lame.
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-target}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native" "$target/assets"

res_args=()
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name/"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    dest="$target/classes"
    # androidx.test's AARs come with Robolectric and are needed by the tests only
    case "$name" in androidx.test.*) dest="$target/test-classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$aar"res ] && [[ "$name" != androidx.test.* ]]; then
        res_args+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(readlink -f "$target")/resources.ap_
android_merged_assets=$(readlink -f "$target")/assets
android_custom_package=polis.app.callrecorder
PROPS

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
if ls src/main/c/*.c >/dev/null 2>&1; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/libal.so" src/main/c/*.c -lmp3lame
fi
