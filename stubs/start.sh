#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) and the app in the MicroEmulator window on the 240x320 phone of
# stubs/device/phone.xml, with the run descriptor app.jad, a file system rooted in target/home (BUILD_DIR
# instead of target when set) and the stand-in camera and recorder on.
# "bash stubs/start.sh second" opens a second user's window (own home target/home2) on the running server.
# Needs a display (DISPLAY). Stop with Ctrl-C or by closing the window.
set -eu
cd "$(dirname "$0")/.."
b=${BUILD_DIR:-target}
home=$b/home
if [ "${1:-}" = second ]; then
  home=$b/home2
else
  mvn -q -B package -DskipTests -DbuildDir="$b"
  mvn -q -B dependency:build-classpath -Dmdep.outputFile="$b/cp.txt"
  java -cp "$b/test-classes" standin.Server &
  server=$!
  trap 'kill $server 2>/dev/null' EXIT
fi
mkdir -p "$home/.microemulator/filesystem/e/Photos" "$home/.microemulator/filesystem/c"
cp -n stubs/www/img/*.png "$home/.microemulator/filesystem/e/Photos/" 2>/dev/null || true
java -Duser.home="$home" -Dsupports.video.capture=true -Dsupports.audio.capture=true \
  -Daudio.encodings=encoding=amr -cp "stubs:$b/classes:$(cat "$b/cp.txt")" org.microemu.app.Main \
  --appclassloader system --impl org.microemu.cldc.file.FileSystem -d device/phone.xml unnamed.MainMidlet --propertiesjad app.jad
