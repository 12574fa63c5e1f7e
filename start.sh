#!/usr/bin/env bash
# Starts the app under Robolectric and prints its screen (see README.md).
# Options: --email ADDRESS [--name NAME] (a stored profile, so Home shows), --card ID (open its Detail),
# --scan ID (open its guided selfie scan), --camera IMAGE (the picture the stand-in camera sees),
# --out FILE (where the screen's PNG goes, where native graphics load: x86_64).
set -euo pipefail
cd "$(dirname "$0")"
props=()
while [ $# -gt 0 ]; do
    case "$1" in
        --email|--name|--card|--scan|--out) props+=("-Dstart.${1#--}=$2"); shift 2 ;;
        --camera) props+=("-Dstart.camera=$(realpath "$2")"); shift 2 ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
done
[ "$(uname -m)" = x86_64 ] && props+=(-Drobolectric.graphicsMode=NATIVE)
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"
