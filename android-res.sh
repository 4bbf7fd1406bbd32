#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path, makes R for the app and each library
# and the vendor server stand-in's key store.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf $t/aar/$n; mkdir -p $t/aar/$n; unzip -qo "$a" -d $t/aar/$n
  [ -f $t/aar/$n/classes.jar ] && unzip -qo $t/aar/$n/classes.jar -d $t/classes
  [ -d $t/aar/$n/res ] && [ "$n" != androidx.core.core ] && res+=(-S $t/aar/$n/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$n/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evvivo.ibraceletplus.hamafit
P
# The vendor server stand-in's TLS key and certificate for its host names; surefire's argLine hands it to the
# test JVM as key store (the stand-in's) and trust store (the app's HTTPS client).
[ -f $t/vendorserver.p12 ] || keytool -genkeypair -keystore $t/vendorserver.p12 -storetype PKCS12 -storepass vendorserver \
  -alias vendorserver -keyalg RSA -keysize 2048 -validity 36500 -dname CN=api.fitcloud.example \
  -ext SAN=dns:api.fitcloud.example,dns:api.vendor.example,dns:api.gearcenter.example
