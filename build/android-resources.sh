#!/usr/bin/env bash
# Puts every AAR's classes into target/classes and packages the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_, compiling the libraries' R classes (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/aapt $T/generated-sources/aapt

for aar in $T/aar/*.aar; do
  dir=$T/aars/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
  done
  # aapt v1 knows neither API 31's android:lStar nor aapt2's <id name=".."/> in values files.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  fi
done

# The manifest without attributes newer than API 29, plus the activity that ui-test's manifest adds.
sed -e 's/ android:dataExtractionRules="[^"]*"//; s/ android:localeConfig="[^"]*"//; s/ android:enableOnBackInvokedCallback="[^"]*"//' \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
    src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml

packages=$(for m in $T/aars/*/AndroidManifest.xml; do
  grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | sort -u | paste -sd:)
resources=()
for res in $T/aars/*/res; do [ -d "$res" ] && resources+=(-S "$res"); done
rm -rf $T/generated-sources/aapt/*
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${resources[@]}" -F $T/resources.ap_ -J $T/generated-sources/aapt \
  --custom-package androidx.core --extra-packages "androidx.core:$packages"
javac -nowarn -d $T/classes $(find $T/generated-sources/aapt -name R.java)
