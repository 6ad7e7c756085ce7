#!/usr/bin/env bash
# What Gradle's Android plugin would do, for Maven (the generate-sources phase runs it):
# Capacitor's Android library from npm, the AARs' classes on the class path, R and the resource apk from aapt
# (Debian's aapt, against Debian's framework-res), Robolectric's test_config.properties, and the host's parts
# for the start and the tests: the update server's certificate, trust store and hosts file, and two small
# update APKs (one signed with the installed app's key, one with another key).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PASS=nortavik

if [ ! -d "$T/capacitor/capacitor" ]; then
  mkdir -p "$T/capacitor"
  (cd "$T" && npm pack --silent @capacitor/android@7.4.5 >/dev/null)
  tar xzf "$T/capacitor-android-7.4.5.tgz" -C "$T/capacitor" --strip-components=1
fi
CAP=$T/capacitor/capacitor/src/main

unpack() { # aar, class folder
  local dir=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # aapt v1 knows no <id name="x"/>, nor the API 31 attribute android:lStar.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' {} +
  fi
  mkdir -p "$2"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" && rm -f "$2/module-info.class"
  done
  return 0
}

RES=(-S src/main/res -S "$CAP/res")
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  [ -d "$T/aar/$(basename "$aar" .aar)/res" ] && RES+=(-S "$T/aar/$(basename "$aar" .aar)/res")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r" "$T/assets"
cp -r "$CAP/assets/." "$T/assets/"
# The API 29 framework-res knows no foregroundServiceType shortService (API 34): aapt gets a copy without it.
# Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="shortService"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${RES[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work:com.google.android.gms.base:com.google.android.gms.common \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt could not keep.
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static final int\) ColorStateListItem_lStar = \([0-9]*\);/&\n\1 ColorStateListItem_android_lStar = \2;/' {} +

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.nortavik.mobile
EOF

H=$T/host
if [ ! -f "$H/trust.p12" ]; then
  mkdir -p "$H"
  keytool -genkeypair -storetype PKCS12 -keystore "$H/server.p12" -storepass $PASS -alias server -keyalg RSA \
    -dname CN=mobile-updates.example -ext SAN=dns:mobile-updates.example,dns:messenger.example -validity 3650
  keytool -exportcert -keystore "$H/server.p12" -storepass $PASS -alias server -file "$H/server.cer"
  keytool -importcert -noprompt -storetype PKCS12 -keystore "$H/trust.p12" -storepass $PASS -alias server -file "$H/server.cer"
  echo "127.0.0.1 mobile-updates.example messenger.example" > "$H/hosts"
  for key in app other; do
    keytool -genkeypair -storetype PKCS12 -keystore "$H/$key.p12" -storepass $PASS -alias $key -keyalg RSA \
      -dname CN=nortavik-$key -validity 3650
  done
  cat > "$H/AndroidManifest.xml" <<EOF
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="net.nortavik.mobile"
    android:versionCode="2" android:versionName="1.1.0"><application/></manifest>
EOF
  aapt package -f -M "$H/AndroidManifest.xml" -I "$FRAMEWORK" -F "$H/unsigned.apk"
  for key in app other; do
    jarsigner -keystore "$H/$key.p12" -storepass $PASS -signedjar "$H/update-$key.apk" "$H/unsigned.apk" $key >/dev/null
  done
fi
