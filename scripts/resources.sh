#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar-files, rewrites their resources for Debian's aapt (v1), generates R for the app and for
# each library package, links the resources apk and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/aar-test" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-test" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resdirs=()
packages=()
for file in "$target"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    dir=$target/aar/$name
    unzip -q -o "$file" -d "$dir"
    # The library classes go on the compile and test class paths.
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Test-only AARs (androidx.test:monitor): their classes.jar goes on the test class path (pom.xml).
for file in "$target"/aar-test-files/*.aar; do
    unzip -q -o "$file" classes.jar -d "$target/aar-test/$(basename "$file" .aar)"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=eu.obdalia.basebuilder
PROPS
