#!/usr/bin/env bash
# Starts the app in its host, Robolectric, against the local stand-in of the listing feed:
# serves DIR/data/feed.json (DIR defaults to stubs/feed) on 127.0.0.1 and prints each notification.
set -eu
dir=$(cd "${1:-$(dirname "$0")/stubs/feed}" && pwd)
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir" > /dev/null 2>&1 &
trap 'kill $!' EXIT
mvn -B -q -f "$(dirname "$0")/pom.xml" test -Dtest=StartApp -Dsite.url="http://127.0.0.1:$port"
