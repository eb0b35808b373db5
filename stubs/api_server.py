#!/usr/bin/env python3
"""Stand-in for the app's JSON API server, which can't be had here (see README).

Every API call is a POST to /<method> with form fields (helpUsOut: multipart); every reply is a JSON
object. Replies are computed from catalogue.json beside this file and from what the app sends; users
and submissions live in memory. GET serves the industries' Atom feeds, the news pages they link to,
and the icon and logo images, all made from the same data.
"""
import base64
import email.parser
import hashlib
import json
import os
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from xml.sax.saxutils import escape

PORT = int(os.environ.get("API_PORT", "8080"))
BASE = "http://localhost:%d/" % PORT
HERE = os.path.dirname(os.path.abspath(__file__))

with open(os.path.join(HERE, "catalogue.json")) as f:
    DATA = json.load(f)
USERS = [dict(u) for u in DATA["users"]]
SUBMISSIONS = []


class ApiError(Exception):
    pass


def find(items, item_id, what):
    for item in items:
        if item["id"] == item_id:
            return item
    raise ApiError("Unknown %s: %s" % (what, item_id))


def need(params, *names):
    missing = [n for n in names if not params.get(n)]
    if missing:
        raise ApiError("Missing field(s): " + ", ".join(missing))
    return [params[n] for n in names]


def mean(values):
    return round(sum(values) / len(values), 2)


def product_score(product):
    return mean(product["scores"])


def products_of(brand_id, industry_id=None):
    return [p for p in DATA["products"] if p["brand_id"] == brand_id
            and (industry_id is None or p["industry_id"] == industry_id)]


def brands_in(industry_id):
    ids = []
    for p in DATA["products"]:
        if p["industry_id"] == industry_id and p["brand_id"] not in ids:
            ids.append(p["brand_id"])
    return [find(DATA["brands"], b, "brand") for b in ids]


def industries_of(brand_id):
    ids = []
    for p in products_of(brand_id):
        if p["industry_id"] not in ids:
            ids.append(p["industry_id"])
    return [find(DATA["industries"], i, "industry") for i in ids]


def icon_url(industry):
    return BASE + "images/industry_%s.png" % industry["id"]


def list_industries(params):
    groups = {"FeaturedIndustries": [], "RatedIndustries": [], "UnratedIndustries": []}
    for ind in DATA["industries"]:
        count = len(brands_in(ind["id"]))
        group = "FeaturedIndustries" if ind["featured"] else "RatedIndustries" if count else "UnratedIndustries"
        groups[group].append({"Industry": {"id": ind["id"], "name": ind["name"], "icon": icon_url(ind)},
                              "Brands": count})
    return {"data": groups}


def get_industry(params):
    (industry_id,) = need(params, "industry_id")
    ind = find(DATA["industries"], industry_id, "industry")
    brands = []
    for b in brands_in(industry_id):
        products = products_of(b["id"], industry_id)
        brands.append({"id": b["id"], "name": b["name"], "number_of_rating": len(products),
                       "average_score": mean([product_score(p) for p in products])})
    return {"data": {"Industry": {"name": ind["name"], "description": ind["description"], "icon": icon_url(ind),
                                  "rss_feed": BASE + "feeds/industry_%s.xml" % ind["id"],
                                  "focus_title": ind["focus_title"], "focus_text": ind["focus_text"]},
                     "Brand": brands}}


def brand_and_industry(params):
    (brand_id,) = need(params, "brand_id")
    brand = find(DATA["brands"], brand_id, "brand")
    industry_id = params.get("industry_id")
    if industry_id is not None:
        find(DATA["industries"], industry_id, "industry")
    return brand, industry_id


def get_brand(params):
    brand, _ = brand_and_industry(params)
    logo = BASE + "images/brand_%s.png" % brand["id"] if brand["logo_color"] else ""
    return {"data": {"Brand": {"name": brand["name"], "logo": logo, "facebook": brand["facebook"],
                               "twitter": brand["twitter"]},
                     "Industries": [{"Industry": {"name": i["name"], "id": i["id"]}}
                                    for i in industries_of(brand["id"])]}}


def get_ratings_for_brand(params):
    brand, industry_id = brand_and_industry(params)
    return {"data": [{"Rating": {"id": p["id"], "name": p["name"], "about": p["about"], "score": product_score(p)}}
                     for p in products_of(brand["id"], industry_id)]}


def get_rating(params):
    rating_id, brand_id = need(params, "rating_id", "brand_id")
    product = find(DATA["products"], rating_id, "product")
    if product["brand_id"] != brand_id:
        raise ApiError("Product %s is not made by brand %s" % (rating_id, brand_id))
    industry = find(DATA["industries"], product["industry_id"], "industry")
    return {"data": {"rating_info": {"Rating": {"name": product["name"], "about": product["about"]},
                                     "Industry": [{"name": industry["name"]}]},
                     "rating_score": {"overall_final_score": product_score(product),
                                      "score_breakdown": [{"score": s} for s in product["scores"]]}}}


def get_static_page(params):
    (page_name,) = need(params, "page_name")
    if page_name not in DATA["pages"]:
        raise ApiError("Unknown page: " + page_name)
    return {"data": {"StaticPage": DATA["pages"][page_name]}}


def get_help_us_out_form_data(params):
    return {"data": {"Countries": [{"Country": {"name": c["name"], "id": c["id"]}} for c in DATA["countries"]],
                     "Industries": [{"Industry": {"name": i["name"], "id": i["id"]}} for i in DATA["industries"]],
                     "Certifications": [{"Certification": {"name": c["name"], "id": c["id"]}}
                                        for c in DATA["certifications"]]}}


def help_us_out(params):
    fields = ("product_name", "upc", "industry_id", "country_id", "certification_id")
    values = need(params, *fields)
    chosen = (find(DATA["industries"], params["industry_id"], "industry")["name"],
              find(DATA["countries"], params["country_id"], "country")["name"],
              find(DATA["certifications"], params["certification_id"], "certification")["name"])
    image = params.get("image", b"")
    submission = dict(zip(fields, values), materials=params.get("materials", ""),
                      image=hashlib.sha1(image).hexdigest() if image else "")
    if submission not in SUBMISSIONS:
        SUBMISSIONS.append(submission)
        print("helpUsOut: %s (UPC %s), %d image bytes" % (params["product_name"], params["upc"], len(image)),
              flush=True)
    return {"errors": "Thank you! We received %s (%s, %s, %s)%s and will grade it soon."
                      % ((params["product_name"],) + chosen + (" with its picture" if image else "",))}


def find_user(username):
    for user in USERS:
        if user["username"] == username:
            return user
    return None


def register(params):
    name, username, password = need(params, "name", "username", "password")
    user = find_user(username)
    if user is None:
        user = {"id": str(len(USERS) + 1), "name": name, "username": username, "password": password, "upcs": []}
        USERS.append(user)
    elif user["password"] != password:
        raise ApiError("The email %s is already registered." % username)
    return {"user_id": user["id"]}


def login(params):
    username, password = need(params, "username", "password")
    user = find_user(username)
    if user is None or user["password"] != password:
        raise ApiError("Wrong email or password.")
    return {"user_id": user["id"], "name": user["name"]}


def update_user_info(params):
    user_id, name, username = need(params, "id", "name", "username")
    user = find(USERS, user_id, "user")
    other = find_user(username)
    if other is not None and other is not user:
        raise ApiError("The email %s is already registered." % username)
    user.update(name=name, username=username)
    if params.get("password"):
        user["password"] = params["password"]
    return {}


def get_scanned_upc_list(params, user):
    return {"data": [{"ScannedUpc": u} for u in user["upcs"]]}


METHODS = {"listIndustries": list_industries, "getIndustry": get_industry, "getBrand": get_brand,
           "getRatingsForBrand": get_ratings_for_brand, "getRating": get_rating,
           "getStaticPage": get_static_page, "getHelpUsOutFormData": get_help_us_out_form_data,
           "helpUsOut": help_us_out, "register": register, "login": login, "updateUserInfo": update_user_info}
AUTHENTICATED = {"getScannedUpcList": get_scanned_upc_list}


def png(color, size=48):
    row = b"\0" + bytes(color) * size
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def atom_feed(industry):
    entries = "".join(
        "<entry><title>%s</title><link rel=\"alternate\" href=\"%snews/%s_%d.html\"/>"
        "<content type=\"html\">%s</content></entry>"
        % (escape(n["title"]), BASE, industry["id"], i, escape(n["content"]))
        for i, n in enumerate(industry["news"]))
    return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
            "<title>%s news</title>%s</feed>" % (escape(industry["name"]), entries)).encode()


def news_page(name):
    industry_id, index = name.split("_")
    item = find(DATA["industries"], industry_id, "industry")["news"][int(index)]
    return ("<html><body><h1>%s</h1>%s</body></html>" % (escape(item["title"]), item["content"])).encode()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, content_type, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(body)

    def reply_json(self, code, obj, headers=()):
        self.reply(code, json.dumps(obj).encode(), "application/json", headers)

    def read_params(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("multipart/"):
            message = email.parser.BytesParser().parsebytes(
                b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
            params = {}
            for part in message.get_payload():
                value = part.get_payload(decode=True)
                name = part.get_param("name", header="content-disposition")
                params[name] = value if part.get_filename() else value.decode()
            return params
        return {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}

    def authenticated_user(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            username, _, password = base64.b64decode(auth[6:]).decode().partition(":")
            user = find_user(username)
            if user is not None and user["password"] == password:
                return user
        return None

    def do_POST(self):
        method = self.path.strip("/")
        params = self.read_params()
        try:
            if method in AUTHENTICATED:
                user = self.authenticated_user()
                if user is None:
                    self.reply_json(401, {"result": "error", "errors": "Please log in."},
                                    [("WWW-Authenticate", 'Basic realm="api"')])
                    return
                reply = AUTHENTICATED[method](params, user)
            elif method in METHODS:
                reply = METHODS[method](params)
            else:
                raise ApiError("Unknown method: " + method)
            self.reply_json(200, dict(reply, result="success"))
        except ApiError as e:
            self.reply_json(200, {"result": "error", "errors": str(e)})

    def do_GET(self):
        folder, _, name = self.path.strip("/").partition("/")
        stem = name.rsplit(".", 1)[0]
        try:
            kind, _, item_id = stem.partition("_")
            if folder == "feeds":
                self.reply(200, atom_feed(find(DATA["industries"], item_id, "industry")), "application/atom+xml")
            elif folder == "news":
                self.reply(200, news_page(stem), "text/html")
            elif folder == "images" and kind == "industry":
                self.reply(200, png(find(DATA["industries"], item_id, "industry")["color"]), "image/png")
            elif folder == "images" and kind == "brand" and find(DATA["brands"], item_id, "brand")["logo_color"]:
                self.reply(200, png(find(DATA["brands"], item_id, "brand")["logo_color"]), "image/png")
            else:
                raise ApiError("not found")
        except (ApiError, ValueError, IndexError):
            self.reply(404, b"Not found", "text/plain")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer.allow_reuse_address = True
    server = ThreadingHTTPServer(("localhost", PORT), Handler)
    print("Stand-in API server on " + BASE, flush=True)
    server.serve_forever()
