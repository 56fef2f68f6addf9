#!/usr/bin/env python3
"""Stand-in for the app's banner server, which can't be had here; not the real server.

Serves the folder stubs/banners/ over HTTP on 127.0.0.1, at the port given (8765 when none is),
with Python's http.server: HEAD and GET, Last-Modified and Content-Length. BannerLoadService is
pointed at it by the system property ovucalendar.banners.url (see pom.xml and README.md).

	python3 stubs/banner_server.py [port]
"""
import functools
import http.server
import os
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "banners")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
