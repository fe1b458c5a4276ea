#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs, merges assets, compiles the
# resources with Debian's aapt, points Robolectric at them and makes the dashboard stand-in's TLS
# certificate and hosts file. Run by exec-maven-plugin at generate-sources (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res=() packages=com.getcapacitor.android
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 knows only the long form of an id item.
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -J "$T/generated-sources/aapt" --extra-packages "$packages" -F "$T/app.ap_"
# The committed R classes keep their values.
rm -f "$T/generated-sources/aapt/com/dalvador/app/R.java" "$T/generated-sources/aapt/androidx/coordinatorlayout/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.dalvador.app
PROPS

# The dashboard stand-in's certificate, trusted through the JVM's trust store, and its host name.
tls=$T/tls
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=dashboard.shell.example \
    -ext SAN=dns:dashboard.shell.example -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias standin -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.cer"
  keytool -importcert -noprompt -alias standin -file "$tls/server.cer" -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 dashboard.shell.example\n127.0.0.1 localhost\n' > "$tls/hosts"
