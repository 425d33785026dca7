#!/bin/sh
# Does what the Android build does before javac: unpacks the AARs that Maven copied to
# target/aars (classes to the class path, res/ to aapt), makes R and the resources apk with
# Debian's aapt, and tells Robolectric where they are. Needs: apt-get install aapt android-framework-res
set -e
T=target
RES=""
for aar in $T/aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    out=$T/classes
    case $aar in *androidx.test*) out=$T/test-aar-classes ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then RES="$RES -S $d/res"; fi
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mirolin.floatingtube
PROPS
# The certificate of the oEmbed stand-in (stubs/oembed), which the tests' JVM trusts.
test -f $T/oembed.p12 || keytool -genkeypair -keystore $T/oembed.p12 -storetype PKCS12 -storepass changeit \
    -alias www.youtube.com -dname CN=www.youtube.com -ext SAN=dns:www.youtube.com -keyalg RSA -validity 3650 2>/dev/null
