#!/usr/bin/env bash
# Build step of pom.xml, given the Kotlin version. Fetches the androidx AARs (their POMs don't resolve
# as Maven dependencies) and the Compose compiler plugin through a generated pom, puts the AARs'
# classes into target/classes, then makes the R classes of the app and of the AARs' packages with
# Debian's aapt (aapt1, framework API 29) and compiles them.
set -e
mkdir -p target && cd target
compose=1.7.6 lifecycle=2.8.7
artifacts="org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:$1:jar
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.arch.core:core-runtime:2.2.0
androidx.compose.animation:animation-android:$compose androidx.compose.animation:animation-core-android:$compose
androidx.compose.foundation:foundation-android:$compose androidx.compose.foundation:foundation-layout-android:$compose
androidx.compose.material:material-ripple-android:$compose androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android:$compose androidx.compose.runtime:runtime-saveable-android:$compose
androidx.compose.ui:ui-android:$compose androidx.compose.ui:ui-geometry-android:$compose
androidx.compose.ui:ui-graphics-android:$compose androidx.compose.ui:ui-text-android:$compose
androidx.compose.ui:ui-unit-android:$compose androidx.compose.ui:ui-util-android:$compose
androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.lifecycle:lifecycle-runtime-android:$lifecycle
androidx.lifecycle:lifecycle-runtime-compose-android:$lifecycle androidx.lifecycle:lifecycle-viewmodel-android:$lifecycle
androidx.lifecycle:lifecycle-viewmodel-savedstate:$lifecycle androidx.savedstate:savedstate:1.2.1 androidx.test:monitor:1.8.0"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<configuration><outputDirectory>aar</outputDirectory><artifactItems>'
  for artifact in $artifacts; do
    IFS=: read -r group name version type <<< "$artifact"
    echo "<artifactItem><groupId>$group</groupId><artifactId>$name</artifactId><version>$version</version><type>${type:-aar}</type></artifactItem>"
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > aar-pom.xml
mvn -q -f aar-pom.xml dependency:copy
rm -rf aar-res r-gen && mkdir -p classes aar-res r-gen
packages=
res=()
for aar in aar/*.aar; do
  dir=aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir" classes.jar AndroidManifest.xml 'res/*' || [ $? -eq 11 ]
  unzip -qo "$dir/classes.jar" -d classes -x META-INF/MANIFEST.MF
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J r-gen -F app.apk
javac -nowarn -d classes $(find r-gen -name R.java)
