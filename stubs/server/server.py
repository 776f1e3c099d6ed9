#!/usr/bin/env python3
"""Stand-in for the app's content server, its API server and the outside web services the app calls
(share counters, places autocomplete/details/time zone, comments), for runs and tests on this machine.
Python standard library only. Every answer is computed from the files in data/ and from the request;
state (sign-ins, favourites, posted places, sign-ups) lives in memory, so each start is fresh.

    python3 stubs/server/server.py [--port 8765] [--host 127.0.0.1] [--quiet]
"""
import argparse, datetime, functools, html, io, json, math, re, secrets, struct, threading, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, urlencode, urlsplit

DATA = Path(__file__).resolve().parent / 'data'
MSK = datetime.timezone(datetime.timedelta(hours=3))


def load(name):
    return json.loads((DATA / name).read_text('utf-8'))


A, TORAH, PLACES, BOOKS, CITIES, SITE = (load(n + '.json') for n in
                                         ('articles', 'torah', 'places', 'books', 'cities', 'site'))
ISSUES = {int(k): v for k, v in A['issues'].items()}
SECTIONS = {int(s): (int(i), t) for i, secs in A['sections'].items() for s, t in secs.items()}
PLACE_TYPES = {int(k): v for k, v in PLACES['types'].items()}


def ms(d):
    return int(datetime.datetime.strptime(d, '%Y-%m-%d %H:%M').replace(tzinfo=MSK).timestamp() * 1000)


TYPES = {3: 'author', 4: 'holidays', 5: 'articles_short', 50: 'interview', 60: 'column', 70: 'recipe'}


def build_articles():
    arts = [dict(a, ms=ms(a['d']), t=a.get('t') or TYPES.get(a['i'], 'articles_long')) for a in A['articles']]
    k, first = 0, datetime.datetime(2026, 1, 3, 9, 0, tzinfo=MSK)  # the first Saturday of 2026
    weeks = TORAH['weeks'][str(datetime.date.today().year)]
    for b, (book, portions) in enumerate(TORAH['books']):
        for p, (ru, he) in enumerate(portions):
            v = dict(ru=ru, he=he, book=book)
            arts.append({'id': 60000 + k, 'i': 6, 's': 61, 't': 'torah', 'r': 10 + k, 'kw': 'Тора, ' + ru,
                         'ms': int((first + datetime.timedelta(weeks=k - 1)).timestamp() * 1000),
                         'title': TORAH['title'].format(**v), 'deck': TORAH['deck'].format(**v),
                         'text': TORAH['text'].format(**v), 'sat': weeks[k], 'he': he, 'code': '%d.%d' % (b + 1, p + 1)})
            k += 1
    return arts


ARTS = build_articles()
BY_ID = {a['id']: a for a in ARTS}
AUTHORS = {a['title']: a for a in ARTS if a['t'] == 'author'}


class State:
    lock = threading.Lock()
    tokens = {}          # token -> user id
    favorites = {}       # user id -> set of place ids
    submitted = []       # places posted to api/place/add/, awaiting review
    subscribers = {}     # e-mail -> name


# ---------------------------------------------------------------- articles

def norm_url(url):
    """URL without scheme, '.htm' and trailing '/'; this server's own host is left out."""
    u = re.sub(r'^[a-z]+:(//)?', '', url.strip(), flags=re.I)
    u = re.sub(r'\.htm$', '', u).rstrip('/')
    return re.sub(r'^(localhost|127\.0\.0\.1)(:\d+)?', '', u) or '/'


def find_article(url):
    u = norm_url(url)
    m = re.match(r'/articles/(\d+)$', u) or re.search(r'/news(\d+)\.php$', u)
    if m and u.startswith('/'):
        return BY_ID.get(int(m.group(1)))
    if m:
        return next((a for a in ARTS if a.get('legacy', {}).get('news_id') == m.group(1)), None)
    return None


def comments(a):
    return SITE['comments'].get(str(a['id']), []) if a else []


def article_url(base, id):
    return '%s/articles/%d' % (base, id)


def img(base, key, w, h):
    return '%s/images/%s-%dx%d.png' % (base, key, w, h)


def renditions(a, base):
    if a['t'] in ('author', 'column'):
        author = a if a['t'] == 'author' else AUTHORS.get((a.get('a') or [''])[0])
        if not author:
            return []
        key, sizes = 'author%d' % author['id'], [('web_card_2x_default', 400, 400), ('web_card_1x_default', 200, 200),
                                                  ('web_card_2x_intercolumn', 400, 400),
                                                  ('web_card_1x_intercolumn', 200, 200)]
    elif a.get('img', 1) and a['i'] != 6:
        key, sizes = 'a%d' % a['id'], [('mobile_article_image', 640, 360), ('web_article_default', 960, 540),
                                       ('web_card_2x_default', 640, 427), ('web_card_1x_default', 320, 213)]
    else:
        return []
    ow, oh = 2 * sizes[0][1], 2 * sizes[0][2]
    return [{'caption': c, 'type': 'image', 'link': img(base, '%s-%d' % (key, n), w, h),
             'details': {'width': w, 'height': h,
                         'original': {'src': img(base, key, ow, oh), 'width': ow, 'height': oh}}}
            for n, (c, w, h) in enumerate(sizes)]


def body_html(a):
    return ''.join('<p>%s</p>' % html.escape(p) for p in (a.get('text') or a['deck']).split('\n'))


def api_article(a, base):
    """The /api/...json form (article/ArticleParser); absent values are left out, never null."""
    i, s = a['i'], a['s']
    o = {'number': a['id'], 'title': a['title'], 'url': article_url(base, a['id']), 'type': a['t'],
         'published': a['ms'], 'created': a['ms'] - 3600000, 'updated': a['ms'],
         'issue': {'number': i, 'title': ISSUES[i]}, 'section': {'number': s, 'title': SECTIONS[s][1]},
         'reads': a['r'], 'comments_count': len(comments(a)), 'comments_enabled': 1, 'comments_locked': 0}
    if a.get('kw'):
        o['keywords'] = a['kw']
    if a.get('a'):
        o['authors'] = [dict({'name': n}, **({'link': article_url(base, AUTHORS[n]['id'])}
                                            if n in AUTHORS else {})) for n in a['a']]
    r = renditions(a, base)
    if r:
        o['renditions'] = r
    f = {'deck': a['deck'], 'announcement': '<p>%s</p>' % html.escape(a['deck']), 'ziper': str(a.get('z', 0))}
    f['biography' if a['t'] == 'author' else 'full_text'] = body_html(a)
    if a.get('resp'):
        f['respondent'] = a['resp']
    if 'sat' in a:
        f.update(number_saturday=str(a['sat']), title_hebrew=a['he'], code_chapter=a['code'])
    if a.get('legacy'):
        f.update(a['legacy'], __legacy=True)
    o['fields'] = f
    if a.get('gal'):
        o['slideshow'] = [{'id': a['id'] * 10 + 1, 'title': 'Фоторепортаж', 'items': [
            {'link': img(base, 'a%d-g%d' % (a['id'], n), 1280, 853), 'type': 'image', 'caption': 'Кадр %d' % n,
             'thumbnail': img(base, 'a%d-g%d' % (a['id'], n), 320, 213)} for n in range(1, a['gal'] + 1)]}]
    return o


def alt_article(a, base):
    """The /ru/?tpl=... and /search form (article/AltArticleParser)."""
    o = {'number': a['id'], 'title': a['title'], 'published': a['ms'], 'url': article_url(base, a['id']),
         'deck': a['deck'], 'announcement': a['deck'], 'type': a['t'],
         'issue': [a['i'], ISSUES[a['i']]], 'section': [a['s'], SECTIONS[a['s']][1]]}
    r = renditions(a, base)
    if r:
        o['image'] = [r[0]['link']]
    if a.get('a'):
        o['author'] = a['a']
    for k in ('idmenu', 'idparent', 'idsubparent', 'imgsection'):
        if k in a.get('legacy', {}):
            o[k] = a['legacy'][k]
    if a.get('resp'):
        o['respondent'] = a['resp']
    return o


def select(q, pool=ARTS):
    out = list(pool)
    for key, field in (('issue', 'i'), ('section', 's'), ('tpid', 'tpid')):
        if q.get(key):
            out = [a for a in out if str(a.get(field)) == q[key]]
    if q.get('type'):
        out = [a for a in out if a['t'] == q['type']]
    if q.get('author'):
        out = [a for a in out if q['author'].casefold() in (n.casefold() for n in a.get('a', []))]
    key, order = ('r', q['sort[reads]']) if q.get('sort[reads]') else ('ms', q.get('sort[published]', 'desc'))
    return sorted(out, key=lambda a: a[key], reverse=order != 'asc')


def number(q, key, default, low=0, high=10 ** 6):
    try:
        return min(high, max(low, int(q.get(key) or default)))
    except ValueError:
        raise HttpError(400, 'Параметр %s должен быть числом' % key)


def per_page(r):
    return number(r.q, 'items_per_page', 20, 1, 200)


def paged(r, items, conv):
    page, n = number(r.q, 'page', 1, 1), per_page(r)
    chunk = items[(page - 1) * n:page * n]
    p = {'currentPage': page, 'itemsPerPage': n, 'itemsCount': len(items)}
    if page * n < len(items):
        p['nextPageLink'] = r.base + r.path + '?' + urlencode(dict(r.q, page=page + 1))
    return {'items': [conv(x) for x in chunk], 'pagination': p}


def alt_list(r, items, off=None, n=None):
    off = number(r.q, 'ls-art0', 0) if off is None else off
    n = n or per_page(r)
    out = {str(off + k): alt_article(a, r.base) for k, a in enumerate(items[off:off + n])}
    out['result'] = {'count': len(items), 'offset': off}
    if off + n < len(items):
        out['nextPageLink'] = r.base + r.path + '?' + urlencode(dict(r.q, **{'ls-art0': off + n}))
    return out


FEED = [a for a in ARTS if 10 <= a['i'] <= 70]


def alt(r):
    tpl = r.q.get('tpl')
    if tpl in ('40', '45'):
        return image(r)
    if tpl == '29':     # main feed
        return alt_list(r, select({}, FEED))
    if tpl == '35':     # most read
        return alt_list(r, select({'sort[reads]': 'desc'}, [a for a in ARTS if a['i'] >= 5 and a['i'] != 6]), 0,
                        number(r.q, 'items_per_page', 10, 1, 50))
    if tpl == '38':     # holidays, by topic
        return alt_list(r, select({'issue': '4', 'tpid': r.q.get('tpid')}))
    if tpl == '39':     # columns of the author whose section is given
        author = next((a for a in AUTHORS.values() if str(a['s']) == r.q.get('author')), None)
        return alt_list(r, [a for a in select({'author': author['title']}) if a['i'] != 3] if author else [])
    raise HttpError(404, 'Неизвестный шаблон tpl=%s' % tpl)


def search(r):
    words = r.q.get('q', '').casefold().split()
    hay = lambda a: ' '.join([a['title'], a['deck'], a.get('text', ''), a.get('kw', '')] + a.get('a', [])).casefold()
    found = select({}, [a for a in ARTS if words and all(w in hay(a) for w in words)])
    n = per_page(r)
    off = number(r.q, 'start', (number(r.q, 'page', 1, 1) - 1) * n)
    return alt_list(r, found, off, n)


def api_page(r, items):
    return paged(r, items, lambda a: api_article(a, r.base))


def article_or_404(id):
    a = BY_ID.get(int(id))
    if not a:
        raise HttpError(404, 'Статья %s не найдена' % id)
    return a


def api_articles(r):
    return api_page(r, select(r.q))


def api_one_article(r, id):
    return api_article(article_or_404(id), r.base)


def api_list(r, id):
    if id not in A['lists']:
        raise HttpError(404, 'Список %s не найден' % id)
    return api_page(r, [BY_ID[i] for i in A['lists'][id]])


def api_sections(r):
    issue = r.q.get('issue')
    items = [(s, t) for s, (i, t) in SECTIONS.items() if not issue or str(i) == issue]
    return paged(r, items, lambda st: {'number': st[0], 'title': st[1]})


def api_issues(r):
    return paged(r, list(ISSUES.items()), lambda it: {'number': it[0], 'title': it[1]})


# ---------------------------------------------------------------- places and books

def is_free(b):
    return b['price'] in ('0', '0.0')


def books(r):
    out = {}
    for b in BOOKS['books']:
        o = {k: b[k] for k in ('id', 'name', 'author', 'publisher', 'description', 'price', 'position')}
        o.update(btype=b['type'], cover=img(r.base, 'book%d' % b['id'], 300, 450),
                 book='%s/books/%d.epub' % (r.base, b['id']))
        if not is_free(b):
            o['trial'] = '%s/books/%d-trial.epub' % (r.base, b['id'])
        out[str(b['id'])] = o
    return out


def epub(r, id, trial):
    b = next((b for b in BOOKS['books'] if str(b['id']) == id), None)
    if not b or (trial and is_free(b)):
        raise HttpError(404, 'Книга %s не найдена' % id)
    e = {k: html.escape(str(v)) for k, v in b.items()}
    uid = 'urn:stand-in:book:%s%s' % (id, trial)
    note = '<p><i>Ознакомительный фрагмент.</i></p>' if trial else ''
    x = '<?xml version="1.0" encoding="UTF-8"?>\n'
    files = [
        ('mimetype', 'application/epub+zip'),
        ('META-INF/container.xml', x + '<container version="1.0" '
         'xmlns="urn:oasis:names:tc:opendocument:xmlns:container">'
         '<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/>'
         '</rootfiles></container>'),
        ('OEBPS/content.opf', x + '<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="uid">'
         '<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">%s</dc:identifier>'
         '<dc:title>%s</dc:title><dc:creator>%s</dc:creator><dc:publisher>%s</dc:publisher>'
         '<dc:description>%s</dc:description><dc:language>ru</dc:language></metadata><manifest>'
         '<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>'
         '<item id="text" href="text.xhtml" media-type="application/xhtml+xml"/></manifest>'
         '<spine toc="ncx"><itemref idref="text"/></spine></package>'
         % (uid, e['name'], e['author'], e['publisher'], e['description'])),
        ('OEBPS/toc.ncx', x + '<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><head>'
         '<meta name="dtb:uid" content="%s"/></head><docTitle><text>%s</text></docTitle><navMap>'
         '<navPoint id="p1" playOrder="1"><navLabel><text>%s</text></navLabel><content src="text.xhtml"/>'
         '</navPoint></navMap></ncx>' % (uid, e['name'], e['name'])),
        ('OEBPS/text.xhtml', x + '<html xmlns="http://www.w3.org/1999/xhtml" xml:lang="ru"><head><title>%s</title>'
         '</head><body><h1>%s</h1><p>%s</p><p>%s</p>%s</body></html>'
         % (e['name'], e['name'], e['author'], e['description'], note))]
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        for name, text in files:
            info = zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_STORED if name == 'mimetype' else zipfile.ZIP_DEFLATED
            z.writestr(info, text)
    return Resp(buf.getvalue(), 'application/epub+zip',
                {'Content-Disposition': 'attachment; filename="%s%s.epub"' % (id, trial)})


# ---------------------------------------------------------------- sign-in, favourites, posts

def user_of(r):
    token = re.sub(r'^Bearer\s+', '', r.headers.get('Authorization', ''))
    uid = State.tokens.get(token)
    if uid is None:
        raise HttpError(401, 'Требуется вход')
    return uid


def login(r, service):
    scheme, user = SITE['app_scheme'], SITE['users'].get(service)
    if not user or r.q.get('deny'):
        q = {'error': 'access_denied', 'message': 'Вход отменён'} if user else \
            {'error': 'unknown_service', 'message': 'Неизвестный сервис входа: ' + service}
    else:
        token = secrets.token_urlsafe(16)
        with State.lock:
            State.tokens[token] = user['id']
        q = {'token': token, 'user_id': user['id']}
        if user['name_in_redirect']:
            q['user_name'] = user['name']
    return Resp(b'', 'text/plain', {'Location': '%s://login?%s' % (scheme, urlencode(q, quote_via=quote))}, 302)


def info(r):
    uid = user_of(r)
    return {'id': uid, 'username': next(u['name'] for u in SITE['users'].values() if u['id'] == uid)}


def favorites(r, action=None):
    uid = user_of(r)
    with State.lock:
        fav = State.favorites.setdefault(uid, set())
        if action:
            try:
                ids = {int(x) for x in r.form.get('ids', '').split(',') if x.strip()}
            except ValueError:
                raise HttpError(400, 'ids: числа через запятую')
            known = {p['id'] for p in PLACES['places']}
            fav |= ids & known if action == 'add' else set()
            fav -= ids if action == 'remove' else set()
        return {'ids': sorted(fav)}


def add_place(r):
    f = r.form
    name = f.get('name', '').strip()
    if not name:
        raise HttpError(400, 'Не указано название места')
    if not f.get('ptype', '').isdigit() or int(f['ptype']) not in PLACE_TYPES:
        raise HttpError(400, 'Не указан тип места')
    with State.lock:
        if any(p['name'] == name and p.get('address') == f.get('address') for p in State.submitted):
            raise HttpError(409, 'Это место уже отправлено на проверку')
        place = dict(f, id=1000 + len(State.submitted), ptype=int(f['ptype']), name=name)
        State.submitted.append(place)
    return {'id': place['id'], 'status': 'moderation'}


def subscribe(r):
    email = r.form.get('email', '').strip()
    if not re.match(r'^[^@\s]+@[^@\s]+\.[^@\s]+$', email):
        raise HttpError(400, 'Неверный адрес электронной почты')
    name = r.form.get('name', '').strip() or email.split('@')[0]
    with State.lock:
        if email.lower() in State.subscribers:
            raise HttpError(409, 'Этот адрес уже подписан на рассылку')
        State.subscribers[email.lower()] = name
    return {'email': email, 'name': name, 'subscribed': True}


def state(r):
    with State.lock:
        return {'signed_in': len(State.tokens), 'submitted_places': State.submitted,
                'subscribers': sorted(State.subscribers),
                'favorites': {u: sorted(f) for u, f in State.favorites.items()}}


# ---------------------------------------------------------------- site: special link, files, pages

def special(r):
    s = SITE['special']
    return {'name': s['name'], 'url': r.base + s['url'], 'icon': r.base + s['icon']}


def file(r, name):
    path = DATA / 'files' / SITE['files'][name]
    return Resp(path.read_bytes(), 'application/pdf', {'Content-Disposition': 'inline; filename="%s"' % path.name})


def page(title, body):
    return Resp(('<!DOCTYPE html><html lang="ru"><head><meta charset="utf-8"><meta name="viewport" '
                 'content="width=device-width"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
                 % (html.escape(title), html.escape(title), body)).encode(), 'text/html; charset=utf-8')


def article_page(r, id):
    a = article_or_404(id)
    return page(a['title'], '<p><b>%s</b></p>%s' % (html.escape(a['deck']), body_html(a)))


def special_page(r):
    return page(SITE['special']['name'], '<p>%s</p>' % html.escape(SITE['special']['text']))


def comments_page(r):
    a = find_article(r.q.get('href', ''))
    items = comments(a)
    return page('Комментарии' + (': ' + a['title'] if a else ''), ''.join(
        '<div class="comment"><b>%s</b> <small>%s</small><p>%s</p></div>' % tuple(map(html.escape, c))
        for c in items) or '<p>Комментариев пока нет.</p>')


def comments_sdk(r):
    """Stand-in for the comments plugin script: fills each .fb-comments block with /comments/."""
    js = ("(function(){var d=document.querySelectorAll('.fb-comments');for(var i=0;i<d.length;i++){"
          "var f=document.createElement('iframe');f.style.cssText='border:0;width:100%%;min-height:400px';"
          "f.src='%s/comments/?href='+encodeURIComponent(d[i].getAttribute('data-href'));"
          "d[i].appendChild(f);}})();" % r.base)
    return Resp(js.encode(), 'text/javascript; charset=utf-8')


# ---------------------------------------------------------------- outside services

def counts(url):
    return SITE['counters'].get(norm_url(url), [0, 0])


def facebook(r):
    if 'id' not in r.q:
        raise HttpError(400, 'id is required')
    a = find_article(r.q['id'])
    return {'id': r.q['id'], 'share': {'comment_count': len(comments(a)),
                                       'share_count': counts(r.q['id'])[0]}}


def vk(r):
    if r.q.get('act') != 'count' or 'url' not in r.q:
        raise HttpError(400, 'act=count&url= are required')
    return Resp(('VK.Share.count(%s, %d);' % (r.q.get('index', '0'), counts(r.q['url'])[1])).encode(),
                'text/javascript; charset=utf-8')


def lang(r):
    return 0 if r.q.get('language', 'ru').startswith('ru') else 1


def autocomplete(r):
    q, l = r.q.get('input', '').casefold().strip(), lang(r)
    hits = [c for c in CITIES['cities'] if q and any(
        w.startswith(q) or n.casefold().startswith(q) for n in c['name'] for w in n.casefold().split())]
    return {'status': 'OK' if hits else 'ZERO_RESULTS', 'predictions': [
        {'description': '%s, %s' % (c['name'][l], c['country'][l]), 'place_id': c['id'],
         'types': ['locality', 'political', 'geocode']} for c in hits[:5]]}


def details(r):
    c, l = next((c for c in CITIES['cities'] if c['id'] == r.q.get('placeid')), None), lang(r)
    if not c:
        return {'status': 'NOT_FOUND'}
    comp = lambda n, s, t: {'long_name': n, 'short_name': s, 'types': [t, 'political']}
    return {'status': 'OK', 'result': {
        'place_id': c['id'], 'name': c['name'][l], 'formatted_address': '%s, %s' % (c['name'][l], c['country'][l]),
        'address_components': [comp(c['name'][l], c['name'][l], 'locality'),
                               comp(c['region'][l], c['region'][l], 'administrative_area_level_1'),
                               comp(c['country'][l], c['cc'], 'country')],
        'geometry': {'location': {'lat': c['lat'], 'lng': c['lng']}}}}


def timezone(r):
    try:
        lat, lng = map(float, r.q.get('location', '').split(','))
    except ValueError:
        return {'status': 'INVALID_REQUEST', 'errorMessage': 'location=lat,lng is required'}
    k = math.cos(math.radians(lat))
    tz = min(CITIES['cities'],
             key=lambda c: (c['lat'] - lat) ** 2 + ((c['lng'] - lng + 540) % 360 - 180) ** 2 * k * k)['tz']
    return {'status': 'OK', 'timeZoneId': tz}


# ---------------------------------------------------------------- images

PALETTE = [(0x5B, 0x7D, 0xB1), (0x6A, 0x9F, 0x6B), (0xB5, 0x7F, 0x4A), (0x8E, 0x6B, 0xA8), (0x4E, 0x9A, 0x9F),
           (0xA8, 0x5C, 0x5C)]


@functools.lru_cache(maxsize=64)
def png(w, h, seed):
    """A solid background with one lighter rectangle in the middle."""
    bg = PALETTE[zlib.crc32(seed.encode()) % len(PALETTE)]
    fg = tuple(c + (255 - c) // 2 for c in bg)
    x0, x1, y0, y1 = w // 4, w - w // 4, h // 4, h - h // 4
    plain, mid = b'\0' + bytes(bg) * w, b'\0' + bytes(bg) * x0 + bytes(fg) * (x1 - x0) + bytes(bg) * (w - x1)
    raw = b''.join(mid if y0 <= y < y1 else plain for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image(r):
    m = re.search(r'(\d+)x(\d+)\.\w+$', r.path)
    w, h = (int(m.group(1)), int(m.group(2))) if m else (320, 213) if r.q.get('tpl') == '45' else (200, 200)
    return Resp(png(min(w, 2000) or 1, min(h, 2000) or 1, r.path + r.q.get('author', '')), 'image/png')


# ---------------------------------------------------------------- routing

class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Resp:
    def __init__(self, body, ctype, headers=None, code=200):
        self.body, self.ctype, self.headers, self.code = body, ctype, headers or {}, code


ROUTES = [  # (methods, path pattern, handler(request, *groups))
    ('GET', r'/(?:ru/?)?', alt),
    ('GET', r'/search/?', search),
    ('GET', r'/api/articles\.json', api_articles),
    ('GET', r'/api/articles/(\d+)\.json', api_one_article),
    ('GET', r'/api/articles-lists/(\w+)/articles\.json', api_list),
    ('GET', r'/api/topics/(\d+)/\w+/articles\.json', lambda r, id: api_page(r, select({'tpid': id}))),
    ('GET', r'/api/sections\.json', api_sections),
    ('GET', r'/api/issues\.json', api_issues),
    ('GET', r'/placeslastupdate\.json', lambda r: {'unixtimestamp': PLACES['updated']}),
    ('GET', r'/placetypes\.json', lambda r: PLACES['types']),
    ('GET', r'/places\.json', lambda r: {str(p['id']): p for p in PLACES['places']}),
    ('GET', r'/bookslastupdate\.json', lambda r: {'unixtimestamp': BOOKS['updated']}),
    ('GET', r'/booktypes\.json', lambda r: BOOKS['types']),
    ('GET', r'/books\.json', books),
    ('GET', r'/books/(\d+)(-trial)?\.epub', epub),
    ('GET', r'/api/auth/([\w-]+)/login/?', login),
    ('GET', r'/api/info/?', info),
    ('GET', r'/api/places/favorites/?', favorites),
    ('POST', r'/api/places/favorites/(add|remove)/?', favorites),
    ('POST', r'/api/place/add/?', add_place),
    ('POST', r'/api/subscribe(?:\.json|/)?', subscribe),
    ('GET', r'/_stub/state', state),
    ('GET', r'/special-api/special\.json', special),
    ('GET', r'/special/?', special_page),
    ('GET', r'/(pricelist|mediakit)', file),
    ('GET', r'/articles/(\d+)(?:\.htm)?', article_page),
    ('GET', r'/comments/?', comments_page),
    ('GET', r'/facebook/(?:[\w/]*/)?sdk\.js', comments_sdk),
    ('GET', r'/facebook/?', facebook),
    ('GET', r'/vk/share\.php', vk),
    ('GET', r'/maps/api/place/autocomplete/json', autocomplete),
    ('GET', r'/maps/api/place/details/json', details),
    ('GET', r'/maps/api/timezone/json', timezone),
    ('GET', r'/.*\.(?:png|jpe?g|gif)', image),
]


class Request:
    def __init__(self, h, method):
        u = urlsplit(h.path)
        self.path, self.headers = u.path, h.headers
        self.q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.base = 'http://' + h.headers.get('Host', '%s:%d' % h.server.server_address[:2])
        n = int(h.headers.get('Content-Length') or 0)
        raw = h.rfile.read(n).decode('utf-8', 'replace') if n else ''
        self.form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}


class Handler(BaseHTTPRequestHandler):
    server_version = 'StandInServer/1.0'
    quiet = False

    def handle_method(self, method, send_body=True):
        r = Request(self, method)
        try:
            matches = ((m, re.fullmatch(rx, r.path), f) for m, rx, f in ROUTES)
            allowed = [(m, match, f) for m, match, f in matches if match]
            route = next(((match, f) for m, match, f in allowed if m == method), None)
            if not route:
                raise HttpError(405, 'Метод не разрешён: ' + r.path) if allowed else \
                    HttpError(404, 'Не найдено: ' + r.path)
            res = route[1](r, *route[0].groups(''))
            if not isinstance(res, Resp):
                res = Resp(json.dumps(res, ensure_ascii=False).encode(), 'application/json; charset=utf-8')
        except HttpError as e:
            res = Resp(str(e).encode(), 'text/plain; charset=utf-8', code=e.code)
        except Exception as e:
            res = Resp(('Ошибка сервера: %r' % e).encode(), 'text/plain; charset=utf-8', code=500)
        self.send_response(res.code)
        for k, v in dict(res.headers, **{'Content-Type': res.ctype, 'Content-Length': len(res.body)}).items():
            self.send_header(k, str(v))
        self.end_headers()
        if send_body:
            self.wfile.write(res.body)

    def do_GET(self):
        self.handle_method('GET')

    def do_HEAD(self):
        self.handle_method('GET', False)

    def do_POST(self):
        self.handle_method('POST')

    def log_message(self, fmt, *args):
        if not self.quiet:
            super().log_message(fmt, *args)


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('--port', type=int, default=8765)
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--quiet', action='store_true', help='do not log requests')
    args = p.parse_args()
    Handler.quiet = args.quiet
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print('Stand-in server on http://%s:%d/' % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
