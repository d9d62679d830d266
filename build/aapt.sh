#!/bin/bash
# Links src/main/res with the resources of every unpacked AAR, writes R.java for the app and each AAR package, and the resource apk Robolectric reads.
# Argument: the build directory (target by default).
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools src/main/assets
res=(-S src/main/res); pkgs=(com.aceinteract.android.stepper)
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar)
  if [ -d $d/res ]; then
    res+=(-S $d/res)
    # aapt (v1) reads neither <id name=...>, nor a format on a framework attribute, nor @id/ before its @+id/.
    find $d/res -name '*.xml' | xargs -r sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g'
  fi
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.miderix.thebrowapp
P
# OpenCV's native library from the served jar, under the name the code loads.
arch=$(uname -m); case $arch in x86_64) d=x86_64;; aarch64|arm64) d=ARMv8;; esac
mkdir -p $T/native && unzip -qo -j $HOME/.m2/repository/org/openpnp/opencv/4.7.0-0/opencv-4.7.0-0.jar "nu/pattern/opencv/linux/$d/libopencv_java470.so" -d $T/native && mv -f $T/native/libopencv_java470.so $T/native/libopencv_java3.so
