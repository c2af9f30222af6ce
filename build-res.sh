#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes) and links the app's and the AARs' resources with Debian's aapt into R.java
# and target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d $T/classes
        fi
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i -e 's/<id name=/<item type="id" name=/g' \
                   -e '/android:lStar/d' \
                   -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' \
                   "$dir/res/values/values.xml"
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I $FW -J $T/generated-sources/r -F $T/resources.ap_
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=kr.dravevel.papertube
PROPS
# The key and certificate of www.googleapis.com for the host's local YouTube replacement
# (stubs/host/kr/dravevel/papertube/host/YoutubeUploadServer), which the host's HTTPS client trusts.
ks=$T/test-classes/host/googleapis.p12
if [ ! -f "$ks" ]; then
    mkdir -p "$(dirname "$ks")"
    keytool -genkeypair -alias googleapis -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=www.googleapis.com -ext SAN=dns:www.googleapis.com \
        -storetype PKCS12 -keystore "$ks" -storepass papertube -keypass papertube 2>/dev/null
fi
