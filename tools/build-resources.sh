#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the libraries that maven-dependency-plugin copied to
# target/libs, compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_, compiles the libraries' R classes and writes the file from which
# Robolectric reads the manifest, the resources and the package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/r $T/resources.ap_
mkdir -p $T/classes/com/android/tools $T/aar $T/r $T/tmp

# Classes and Kotlin module files only (unzip exits 11 when a jar has no module file).
classes() { unzip -qqo "$1" '*.class' 'META-INF/*.kotlin_module' -x '*module-info.class' 'META-INF/versions/*' -d "${2:-$T/classes}" 2>/dev/null || [ $? = 11 ]; }
for jar in $T/libs/*.jar; do classes "$jar"; done
for aar in $T/libs/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || classes "$jar"; done
done

for aar in $T/test-libs/*.aar; do unzip -qqo "$aar" classes.jar -d $T/tmp && classes $T/tmp/classes.jar $T/test-classes; done

# aapt 1 can't read three forms that the AARs' resources use; rewrite them.
find $T/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar/*/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +

# android:lStar (API 31) is missing from Debian's API 29 framework-res; stubs/lstar supplies it.
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -I $FW -F $T/lstar.apk

packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
libres=()
for res in $T/aar/*/res; do libres+=(-S "$res"); done
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -I $FW -I $T/lstar.apk -S src/main/res "${libres[@]}" \
  -A src/main/assets -J $T/r -F $T/resources.ap_ 2>&1 | grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' || true
[ -f $T/resources.ap_ ]

# The committed R.java keeps the app's ids; aapt's copy is dropped, the libraries' are compiled.
rm $T/r/com/ralroza/downloadlink/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" com.ralroza.downloadlink \
  > $T/classes/com/android/tools/test_config.properties
