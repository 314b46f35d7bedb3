#!/bin/sh
# Does for the Maven build what Android's Gradle plugin does: unpacks the AARs that Maven copied,
# puts their classes on the class path, and links the app's, Capacitor's ($1) and the AARs' resources
# and assets with aapt into R classes and a resources apk for Robolectric.
set -e
cap=$1 app=001_com/src/main t=$PWD/target
res="-S $app/res -S $cap/res" packages=com.getcapacitor.android
unpack() { rm -rf "${1%.aar}" && unzip -qo "$1" -d "${1%.aar}" && unzip -qo "${1%.aar}/classes.jar" -d $2; }
for aar in target/test-aar/*.aar; do unpack "$aar" target/test-classes; done
for aar in target/aar/*.aar; do
    unpack "$aar" target/classes
    dir=${aar%.aar}
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    [ -d "$dir/res" ] || continue
    # aapt1 reads no <id name=".."/> shorthand
    sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' "$dir"/res/values/values.xml
    res="$res -S $dir/res"
done
mkdir -p target/generated-sources/aapt target/assets target/test-classes/com/android/tools
cp -r $cap/assets/. $app/assets/. target/assets
aapt package -f -m --auto-add-overlay --non-constant-id -M $app/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages $packages \
    -J target/generated-sources/aapt -A target/assets -F target/resources.ap_
# The app's R is checked in, with the same ids (res/values/public.xml)
rm target/generated-sources/aapt/com/ixrolio/app/R.java
printf '%s\n' android_merged_manifest=$PWD/$app/AndroidManifest.xml android_merged_assets=$t/assets \
    android_resource_apk=$t/resources.ap_ android_custom_package=com.ixrolio.app \
    > target/test-classes/com/android/tools/test_config.properties
