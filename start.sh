#!/bin/bash
# Starts the app as a phone would, with this machine as its hosts: the camera/router stand-in
# (stubs/camera, port 9090, user admin, password admin; the firmware lists on port 80), the
# native stand-ins built into target/native, the firmware-list host names pointed here
# (stubs/camera/hosts); then
# SplashActivity under Robolectric, on to MainPage. Prints the texts MainPage shows and saves
# its screenshot as target/start.png.
set -e
cd "$(dirname "$0")"
mkdir -p target/camera
python3 stubs/camera/camera.py --host 127.0.0.1 --port 9090 --listen 80 --user admin --password admin \
    --folder target/camera > target/camera.log 2>&1 &
trap 'kill $!' EXIT
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dapp.hosts=-Djdk.net.hosts.file=stubs/camera/hosts
