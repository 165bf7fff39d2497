#!/usr/bin/env bash
# Starts the app under Robolectric (README, "Start the app"): the test class AppStarter starts the local server
# (stubs/server, 127.0.0.1:80 and :443, so run as root with those ports free), launches LaunchActivity, prints
# each screen the app shows and writes target/screen.png of the last one.
# Usage: tools/start.sh [-maven-option...] [deep-link URI] [name=value | name:int=value ...] [push name=value ...]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn_args=() app_args=()
for a in "$@"; do
  case $a in -*) mvn_args+=("$a") ;; *) app_args+=("$a") ;; esac
done
APP_START_ARGS=$(printf '%s\n' "${app_args[@]+"${app_args[@]}"}") \
  exec mvn -B -q "${mvn_args[@]+"${mvn_args[@]}"}" test -Dtest=AppStarter -Dsurefire.failIfNoSpecifiedTests=false
