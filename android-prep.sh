#!/bin/sh
# Run by Maven (generate-sources) after maven-dependency-plugin copied the androidx closure into target/androidx.
# Puts every AAR's classes on the class path (target/classes), compiles the resources with Debian's aapt
# (apt-get install aapt android-framework-res), compiles the libraries' R classes and writes Robolectric's test_config.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/aapt $T/classes/com/android/tools
for f in $T/androidx/*.jar; do unzip -qo "$f" -d $T/classes; done
RES=; LIBS=
for f in $T/androidx/*.aar; do
  d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ ! -d "$d/res" ] || RES="$RES -S $d/res"
  [ ! -s "$d/R.txt" ] || LIBS="$LIBS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 1 (Android 10) knows neither <id .../> nor android:lStar (API 31): lStar becomes an app attr of the same R field name
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"/"android_lStar" format="float"/' $T/aar/*/res/values*/*.xml
# nor the manifest attributes of API 30+: aapt reads a copy without them, Robolectric the manifest itself
sed -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/ android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I $FW -J $T/gen -F $T/resources.ap_ --extra-packages "${LIBS#:}"
rm -r "$T/gen/$(echo "$PKG" | tr . /)"   # the app keeps its hand-written R (res/values/public.xml pins its ids)
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOP
