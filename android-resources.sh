#!/usr/bin/env bash
# The part of an Android build that Maven lacks, run by pom.xml before compiling: puts the classes
# of the AARs that Maven copied to target/aar (and target/aar-test) on the class paths, links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, writes R
# for Capacitor and each library package (not for com.belvirel.courier, whose R.java is committed)
# and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/lstar $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/lstar/res/values

res=(-S src/main/res -S $CAP/res)
packages=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  dir=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$T/classes
  [[ $aar == $T/aar-test/* ]] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
  [[ $aar == $T/aar-test/* ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt 10 takes ids only in the older form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"); fi
done

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31), declared here with its
# public id in a package that extends the framework's.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

# aapt warns for each use of that id; the log is shown only when linking fails.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $CAP/assets \
  -I $FRAMEWORK -I $T/lstar/lstar.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  2> $T/aapt.log || { cat $T/aapt.log; exit 1; }

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.belvirel.courier
PROPS

# The delivery API stand-in's certificate, for localhost.
rm -f $T/test-classes/api-stub.p12
keytool -genkeypair -alias api-stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext san=dns:localhost \
  -storetype PKCS12 -keystore $T/test-classes/api-stub.p12 -storepass api-stub -keypass api-stub 2> /dev/null
