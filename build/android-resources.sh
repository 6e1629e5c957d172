#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-files, puts their classes on the class
# paths, links all resources with aapt into target/resources.apk and compiles the generated R.
set -euo pipefail
T=target
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/classes $T/test-classes $T/generated-sources/r
RES=()
PKGS=()
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for a in $T/aar-files/$scope/*.aar; do
        [ -f "$a" ] || continue
        [ $scope = test ] && [ -f $T/aar-files/main/$(basename "$a") ] && continue
        d=$T/aar/$scope-$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/MANIFEST.MF'
        done
        [ $scope = main ] || continue
        [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
        if [ -d "$d/res" ]; then
            # Forms that aapt 1 can't read
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
            RES+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" -A $T/assets \
    -J $T/generated-sources/r -F $T/resources.apk --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.alroro.application
PROPS
