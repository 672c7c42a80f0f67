#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into this module's output,
# and links the app's resources with theirs through Debian's aapt: R classes for the app, its
# widget and utility packages and each library, a resource package, and the properties file that
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
root=$(cd ../.. && pwd)
out=$PWD/target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S "$root/src/main/res")
packages=com.wx.btview:com.wx.utils:com.li.scooty
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/>; it reads the same id as <item type="id" name="x"/>.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
# Kotlin 1.7 cannot read the module files of libraries built with newer Kotlin; the app calls
# their classes from Java's side only.
rm -f "$out"/classes/META-INF/*.kotlin_module
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.wx.bluetooth
PROPERTIES
