#!/usr/bin/env bash
# Build step, run by Maven at generate-sources, doing what Android's Gradle plug-in would:
# puts each AAR dependency's classes on the class path, makes R (for the app, the packages that
# share its resources and each AAR that has resources) and the resource package with the app's
# assets, using Debian's aapt. It also makes the certificate of the stand-in OSS service.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar" "$t/oss"
res=(-S src/main/res)
packages=com.cyvizo.cognitive_service_plugin
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A stubs/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$packages"
if [ ! -f "$t/oss/stand-in.p12" ]; then
  keytool -genkeypair -keystore "$t/oss/stand-in.p12" -storetype PKCS12 -storepass stand-in \
    -alias oss -keyalg RSA -keysize 2048 -validity 3650 -dname CN=aliyuncs.com \
    -ext SAN=dns:oss-cn-hangzhou.aliyuncs.com,dns:mblock.oss-cn-hangzhou.aliyuncs.com,dns:localhost 2>/dev/null
fi
