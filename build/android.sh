#!/bin/sh
# Android steps of the Maven build (see pom.xml):
#   android.sh resources          links src/main/res with each AAR's res/ through Debian's aapt, writes the R classes,
#                                 the resource apk Robolectric reads, and unpacks each AAR (copied to target/aar) with its classes in target/classes
#   android.sh compile CLASSPATH  compiles the Kotlin sources (with Realm's compiler plugin) and then the Java sources
#                                 of src/main/java and stubs/ (the stand-ins for outside code),
#                                 leaving out the files named in build/not-built.txt
set -eu
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

case "$1" in
resources)
    rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r $T/classes/com/android/tools
    res="-S src/main/res" packages=""
    for file in $T/aar/*.aar; do
        aar=${file%.aar}/
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        # aapt 1 reads ids declared as <item type="id">, not the newer <id> tag
        [ -d "$aar/res/values" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|' "$aar"res/values/*.xml
        [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
        for jar in "$aar"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
        if [ -d "$aar/res" ]; then
            res="$res -S $aar/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
        fi
    done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I $FRAMEWORK \
        -J $T/generated-sources/r --extra-packages "${packages#:}" -F $T/resources.ap_
    cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.brivivex.katalkcapturer
PROPS
    ;;
compile)
    cp="$T/classes:$2"
    grep -v '^#' build/not-built.txt | sed 's|^|src/main/java/|' > $T/not-built.lst
    find src/main/java stubs $T/generated-sources/r -name '*.java' | grep -vxFf $T/not-built.lst > $T/java-sources.lst || true
    find src/main/java stubs -name '*.kt' | grep -vxFf $T/not-built.lst > $T/kotlin-sources.lst || true
    if [ -s $T/kotlin-sources.lst ]; then
        java -cp "$T/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 \
            -Xplugin=$T/kotlinc/plugin-compiler.jar -cp "$cp" -d $T/classes \
            $(cat $T/kotlin-sources.lst $T/java-sources.lst)
    fi
    javac -nowarn -encoding UTF-8 --release 17 -proc:none -cp "$cp" -d $T/classes @$T/java-sources.lst
    ;;
esac
