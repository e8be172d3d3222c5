#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs' classes, builds the parameter database
# asset from src/main/sql, compiles and links all resources with Debian's aapt2 into R.java and an apk
# for Robolectric, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
rm -rf $T/assets && mkdir -p $T/flat $T/assets $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
if [ ! -f $T/aar-x/done ] || [ ! -f $T/classes/androidx/fragment/app/Fragment.class ]; then
    for aar in $T/aars/*.aar; do
        n=$(basename "$aar" .aar); d=$T/aar-x/$n
        unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
        [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && aapt2 compile --dir "$d/res" -o $T/flat/lib-$n.zip
    done
    touch $T/aar-x/done
fi
LIBS=() PKGS=()
for zip in $T/flat/lib-*.zip; do
    LIBS+=(-R "$zip")
    n=$(basename "$zip" .zip)
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-x/${n#lib-}/AndroidManifest.xml" | head -1)")
done
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
cat src/main/sql/schema.sql src/main/sql/rows_*.sql | sqlite3 $T/assets/S6_v1.db
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${LIBS[@]}" -R $T/flat/app.zip \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -A $T/assets --java $T/generated-sources/r
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
P
