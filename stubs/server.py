# Server replacement for the app's own web services, its two image hosts and the Facebook graph,
# none of which can be reached here. stubs/hosts points their host names at this machine, where
# this server answers on 127.0.0.1:80 from stubs/data.json; what is posted is kept in memory. The same
# handler also answers https on 127.0.0.1:443 for the graph, with stubs/graph.crt and stubs/graph.key.
# Python 3 standard library only. Run: python3 stubs/server.py
import json
import math
import os
import ssl
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_to_bytes

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
PLACES = {p['id']: p for p in DATA['places']}
GRAPH_PLACES = {g['id']: g for g in DATA['graphPlaces']}
ME = DATA['me']
FRIENDS = {f['id']: f for f in DATA['friends']}
MESSAGES = []
LOCK = threading.Lock()
IMAGE_PREFIXES = ('XS_', 'L_', 'xs_', 's_', 'm_')


def text(raw):
    """Query values come percent-encoded or as raw UTF-8; either way they are UTF-8 here."""
    try:
        return raw.decode('utf-8')
    except UnicodeDecodeError:
        return raw.decode('latin-1')


def parse_query(raw):
    params = {}
    for part in raw.split(b'&'):
        if part:
            key, _, value = part.partition(b'=')
            params[text(unquote_to_bytes(key.replace(b'+', b' ')))] = text(unquote_to_bytes(value.replace(b'+', b' ')))
    return params


def metres(lat1, lon1, lat2, lon2):
    """Great-circle distance between two points in degrees."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def flag(value):
    return '1' if value else '0'


def listed(place):
    """A place as the map and the search list read it; an unknown time ("0") is sent empty."""
    return {'ID': place['id'], 'Name': place['name'], 'Latitude': place['lat'], 'Longitude': place['lon'],
            'club': flag(place['club']), 'opens': '' if place['opens'] == '0' else place['opens'],
            'closes': '' if place['closes'] == '0' else place['closes'], 'Info': place['info']}


def or_none(places):
    return [listed(p) for p in places] or [{'ID': -1}]


def rating(place_id):
    ratings = [r['rating'] for r in DATA['reviews'] if r['placeId'] == place_id]
    return str(int(sum(ratings) / len(ratings) + 0.5)) if ratings else '0'


def near(q):
    lat, lon = int(q.get('latitude', 0)) / 1e6, int(q.get('longitude', 0)) / 1e6
    return or_none(p for p in DATA['places'] if metres(lat, lon, p['lat'] / 1e6, p['lon'] / 1e6) <= 5000)


def zones_and_cities(q):
    cities = {}
    for p in DATA['places']:
        zones = cities.setdefault(p['city'], [])
        if p['zone'] not in zones:
            zones.append(p['zone'])
    return [{'city': city, 'zones': zones} for city, zones in cities.items()]


FEATURES = {'outDoorService': 'outdoorservice', 'sportsBar': 'sportsbar', 'quiz': 'quiz',
            'afterWork': 'afterwork', 'cheap': 'cheap', 'live': 'live'}


def search_places(q):
    """A value of % leaves a filter open; any other must equal the flag, as in a LIKE."""
    def matches(p):
        if q.get('name', '').lower() not in p['name'].lower() or q.get('city') != p['city']:
            return False
        if q.get('zone', '%') not in ('%', p['zone']):
            return False
        if (q.get('pub') == '1' and p['club']) or (q.get('club') == '1' and not p['club']):
            return False
        if any(q.get(k, '%') not in ('%', flag(p[v])) for k, v in FEATURES.items()):
            return False
        return int(q.get('ageMin') or 0) <= p['age'] <= int(q.get('ageMax') or 99)
    return or_none(p for p in DATA['places'] if matches(p))


def info_of_place(q):
    p = PLACES.get(int(q.get('id') or 0))
    if p is None:
        return []
    event = p['events'].get(q.get('date', ''), {})
    return [{'City': p['city'], 'Name': p['name'], 'Latitude': '%.6f' % (p['lat'] / 1e6),
             'Longitude': '%.6f' % (p['lon'] / 1e6), 'Stop': p['stop'], 'Zone': p['zone'], 'Street': p['street'],
             'PlaceInfo': p['info'], 'EventInfo': event.get('info', ''), 'EventName': event.get('name', ''),
             'Age': p['age'], 'Fee': p['fee'], 'Open': p['opens'], 'Close': p['closes'], 'Rating': rating(p['id']),
             'Outdoorservice': flag(p['outdoorservice']), 'Cheap': flag(p['cheap']),
             'Afterwork': flag(p['afterwork']), 'Quiz': flag(p['quiz']), 'Sportsbar': flag(p['sportsbar']),
             'Live': flag(p['live']), 'Closed': flag(q.get('day') in p['closed']), 'Club': flag(p['club']),
             'Images': p['images']}]


def images(q):
    p = PLACES.get(int(q.get('placeId') or 0))
    return p['images'] if p else []


def save_msg(q):
    if not q.get('msg'):
        return [0]
    MESSAGES.append({'email': q.get('email', ''), 'msg': q['msg'], 'name': q.get('name', '')})
    return [1]


def get_msgs(q):
    """Read-back of the kept messages, for the tests; the app itself never reads them."""
    return MESSAGES


def reviews(q):
    place_id = int(q.get('id') or 0)
    return [{k: r[k] for k in ('review', 'name', 'facebookId', 'rating')}
            for r in DATA['reviews'] if r['placeId'] == place_id]


def post_review(q):
    try:
        place_id, value = int(q.get('placeId')), int(q.get('rating'))
    except (TypeError, ValueError):
        return ['0']
    if place_id not in PLACES or not 0 <= value <= 10:
        return ['0']
    DATA['reviews'].append({'placeId': place_id, 'review': q.get('review', ''), 'name': q.get('name', ''),
                            'facebookId': int(q['userId']) if q.get('userId', '').isdigit() else 0,
                            'rating': value})
    return ['1']


def graph_place(g):
    return {'id': g['id'], 'name': g['name'], 'location': {'latitude': g['latitude'], 'longitude': g['longitude']}}


def graph_search(q):
    try:
        lat, lon = (float(v) for v in q.get('center', '0,0').split(','))
    except ValueError:
        return {'error': {'message': '(#100) Invalid center', 'type': 'OAuthException'}}
    distance = float(q.get('distance') or 1000)
    name = q.get('q', '').lower()
    return {'data': [graph_place(g) for g in DATA['graphPlaces']
                     if name in g['name'].lower() and metres(lat, lon, g['latitude'], g['longitude']) <= distance]}


def user_checkins(user):
    """A friend who hides their check-ins from apps gives an error in place of the data."""
    if FRIENDS.get(user, {}).get('hidesCheckins'):
        return {'error': {'message': 'Unsupported get request.', 'type': 'GraphMethodException'}}
    user = ME['id'] if user == 'me' else user
    return {'data': [{'place': {'name': GRAPH_PLACES[c['place']]['name']}, 'message': c['message'],
                      'coordinates': c.get('coordinates', {})} for c in DATA['checkins'] if c['user'] == user]}


def post_checkin(q):
    if q.get('place') not in GRAPH_PLACES:
        return {'error': {'message': 'Unknown place', 'type': 'GraphMethodException'}}
    tagged = [t for t in q.get('tags', '').split(',') if t in FRIENDS]
    for user in [ME['id']] + tagged:
        DATA['checkins'].insert(0, {'user': user, 'place': q['place'], 'message': q.get('message', ''),
                                    'coordinates': json.loads(q.get('coordinates') or '{}')})
    return {'id': uuid.uuid4().hex}


SERVICES = {
    '/webservices/searcheventfromcoordinates': near,
    '/webservices/getzonesandcities': zones_and_cities,
    '/webservices/searchplaces': search_places,
    '/webservices/getinfoofplace': info_of_place,
    '/webservices/getimages': images,
    '/webservices/savemsg': save_msg,
    '/webservices/getmsgs': get_msgs,
    '/webservices/getreviews': reviews,
    '/webservices/postreview': post_review,
    '/me': lambda q: ME,
    '/me/friends': lambda q: {'data': [{'name': f['name'], 'id': f['id']} for f in DATA['friends']]},
    '/search': graph_search,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.answer(parse_query(body))

    def answer(self, form):
        raw = self.path.encode('latin-1')  # the request line's bytes as they came
        path_raw, _, query_raw = raw.partition(b'?')
        path = text(unquote_to_bytes(path_raw)).lower().rstrip('/')
        q = parse_query(query_raw)
        q.update(form)
        parts = path.split('/')
        if path.startswith('/img/') and len(parts) == 4:
            return self.image(parts[2], text(unquote_to_bytes(path_raw)).split('/')[3])
        if len(parts) == 3 and parts[2] == 'picture':
            return self.picture(parts[1])
        with LOCK:
            if path in SERVICES:
                result = SERVICES[path](q)
            elif len(parts) == 3 and parts[2] == 'checkins':
                result = post_checkin(q) if self.command == 'POST' and parts[1] == 'me' else user_checkins(parts[1])
            else:
                return self.send_error(404)
        self.send(200, 'application/json', json.dumps(result, ensure_ascii=False).encode('utf-8'))

    def image(self, place_id, name):
        place = PLACES.get(int(place_id)) if place_id.isdigit() else None
        file = next((name[len(pre):] for pre in IMAGE_PREFIXES if name.startswith(pre)), None)
        if place is None or file not in place['images']:
            return self.send_error(404)
        with open(os.path.join(HERE, 'img', file), 'rb') as f:
            self.send(200, 'image/png', f.read())

    def picture(self, user):
        """The user me, the friends and the reviewers each have a picture, img/user<id>.png."""
        with LOCK:
            known = {ME['id'], *FRIENDS, *(str(r['facebookId']) for r in DATA['reviews'])}
        if user not in known:
            return self.send_error(404)
        with open(os.path.join(HERE, 'img', 'user%s.png' % user), 'rb') as f:
            self.send(200, 'image/png', f.read())

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    secure = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'graph.crt'), os.path.join(HERE, 'graph.key'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
