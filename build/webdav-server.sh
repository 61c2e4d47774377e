#!/usr/bin/env bash
# A real WebDAV server for runs and tests on this machine: Debian's nginx with its DAV module
# (MKCOL and PUT), Basic auth and TLS with a certificate made here and added to the Java CA store
# (keytool -cacerts). It listens on loopback only.
# Usage: webdav-server.sh start|stop   (WEBDAV_PORT, WEBDAV_USER and WEBDAV_PASSWORD may be set)
# Start prints the address to give the app as its WebDAV setting.
set -euo pipefail
dir=$(cd "$(dirname "$0")/.." && pwd)/target/webdav
port=${WEBDAV_PORT:-18443}
user=${WEBDAV_USER:-shinpdf}
password=${WEBDAV_PASSWORD:-shinpdf-test}

case "${1:-}" in
  start)
    mkdir -p "$dir/root" "$dir/tmp"
    if [ ! -f "$dir/server.crt" ]; then
      openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=localhost" \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$dir/server.key" -out "$dir/server.crt" 2>/dev/null
    fi
    keytool -delete -noprompt -cacerts -storepass changeit -alias shinpdf-webdav >/dev/null 2>&1 || true
    keytool -importcert -noprompt -cacerts -storepass changeit -alias shinpdf-webdav \
      -file "$dir/server.crt" >/dev/null 2>&1
    printf '%s:%s\n' "$user" "$(openssl passwd -apr1 "$password")" > "$dir/htpasswd"
    cat > "$dir/nginx.conf" <<CONF
pid $dir/nginx.pid;
error_log $dir/error.log;
user root;
events {}
http {
    access_log $dir/access.log;
    client_body_temp_path $dir/tmp;
    server {
        listen 127.0.0.1:$port ssl;
        ssl_certificate $dir/server.crt;
        ssl_certificate_key $dir/server.key;
        root $dir/root;
        client_max_body_size 512m;
        location / {
            auth_basic "ShinPDF WebDAV";
            auth_basic_user_file $dir/htpasswd;
            dav_methods PUT DELETE MKCOL COPY MOVE;
            create_full_put_path on;
            dav_access user:rw group:r all:r;
        }
    }
}
CONF
    [ -f "$dir/nginx.pid" ] && kill "$(cat "$dir/nginx.pid")" 2>/dev/null && sleep 0.5 || true
    nginx -c "$dir/nginx.conf" -e "$dir/error.log"
    echo "https://127.0.0.1:$port"
    ;;
  stop)
    [ -f "$dir/nginx.pid" ] && kill "$(cat "$dir/nginx.pid")" 2>/dev/null || true
    ;;
  *)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
