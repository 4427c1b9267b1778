#!/usr/bin/env python3
"""Stand-in for the live store's server (the company-direct store API and the app-update feed).

A small standard-library HTTP server on a loopback port, holding everything in memory; a restart
starts again from the seed: the company-direct storefront, one location ("nationwide"), one seller
(the company), six products with plain solid-colour photos made at start (one with its price still
pending) and one company staff account (staff / company-staff-1).
Usage: python3 stubs/server.py [--port N] [--updates DIR]
It prints its API base URL (http://127.0.0.1:PORT/api/v1) as the first line on standard output.

Protocol (both sides are ours):
  GET  {base}/snapshot                    the store as the calling app and account may see it
  POST {base}/commands/{action}           JSON options in, JSON result out; a refused command
                                          answers 4xx with {"error": message}: 400 refused,
                                          401 sign in (again), 403 not for this account or device,
                                          404 unknown order/product/command, 409 changed elsewhere,
                                          413 upload too large
  POST {base}/products/{id}/photos        JPEG bytes in (company staff); the product out, the new
                                          photo first in its images
  GET  {base}/photos/{name}               a product photo (the url in product.images[])
  GET  {base}/updates/{applicationId}     the newest release of that app, from DIR/{applicationId}.json
                                          ({versionCode, versionName, file, size, sha256}), with its url
  GET  {base}/updates/files/{file}        the release file from DIR

Store requests carry X-App-Role (shopping or company). A signed-in request also carries
"Authorization: Bearer TOKEN" and X-Request-Fingerprint; a token is bound to the first fingerprint
it is used with and refused with any other (403). An unknown token answers 401 (sign in again).
Permissions follow the account's role (shopping or company); the app role only picks the view:
  shopping app, or a shopper: storefront, locations, sellers, products, session, own carts
                              ({locationId: {productId: quantity}}) and own orders
  company app with staff:     storefront, locations, sellers, products, session, all orders and
                              accounts [{username, externalReferralUsername}]
Commands and their options (money in centavos):
  register {username, password, displayName, phone?, address?, externalReferralUsername?}
  login {username, password}          both answer {token, session}
  logout {}
  addCart {locationId, productId, quantity}    shopper; signed quantity, capped by stock and 999
  checkout {locationId, customer, phone, address, city, province, postalCode, shippingRegion,
            paymentMethod, expectedShippingVersion, expectedTotal, expectedTotalPoints,
            expectedCart, expectedProductVersions, clientKey}     shopper; one order per clientKey
  submitPayment {orderId, reference}                                 shopper, own order
  approvePayment {orderId, amount, reference, acknowledged}          staff
  fulfillCompanyOrder {orderId, expectedStatus, carrier?, trackingNumber?, deliveryProof?}  staff
  saveShipping {shippingRates, paymentInstructions, expectedVersion}                        staff
  saveProduct {id, name?, category?, unit?, description?, art?, pointsPerUnit?, active?, price,
               stock, expectedVersion}                                                     staff
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

PREFIX = '/api/v1'
REGIONS = ('Luzon', 'Visayas', 'Mindanao')
PAYMENTS = ('COD', 'GCash', 'Bank transfer')
NEXT_STEP = {'placed': 'packed', 'packed': 'dispatched', 'dispatched': 'delivered'}
# ProductImages.prepareJpeg sends at most 2 MB; command bodies are far smaller.
MAX_BODY = 2 * 1024 * 1024
# name, category, unit, art, price, stock, points per unit, photo colour; price None = pending.
CATALOG = [
    ('IRich Premium Rice 5 kg', 'Rice and grains', 'bag', 'rice', 32500, 40, 3, (222, 206, 160)),
    ('IRich Barako Coffee 250 g', 'Beverages', 'pack', 'coffee', 18000, 60, 2, (111, 78, 55)),
    ('Farm Fresh Eggs, tray of 30', 'Fresh', 'tray', 'eggs', 27000, 25, 2, (240, 200, 120)),
    ('Herbal Bath Soap', 'Personal care', 'bar', 'soap', 6500, 120, 1, (150, 200, 170)),
    ('IRich Eco Tote Bag', 'Household', 'piece', 'bag', 15000, 50, 1, (70, 110, 170)),
    ('Pandesal Bread Mix 1 kg', 'Baking', 'pack', 'bread', None, 0, 1, (200, 150, 90)),
]


class Refused(Exception):
    """A command the store will not do; the message is for the user."""

    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


def png(rgb, size=64):
    """A plain solid-colour PNG: 8-bit RGB rows, each with filter byte 0, deflated."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    rows = (b'\0' + bytes(rgb) * size) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def hashed(password, salt=None):
    salt = salt or secrets.token_hex(16)
    return salt + '$' + hashlib.pbkdf2_hmac('sha256', password.encode(), salt.encode(), 100_000).hex()


def text(options, key, message):
    value = options.get(key)
    if not isinstance(value, str) or not value.strip():
        raise Refused(message)
    return value.strip()


def whole(options, key, message, low=0, high=None):
    value = options.get(key)
    # JSON true/false arrive as Python bools, which are ints too.
    if isinstance(value, bool) or not isinstance(value, int) or value < low or (high is not None and value > high):
        raise Refused(message)
    return value


def peso(centavos):
    return 'PHP %d.%02d' % divmod(centavos, 100)


class Store:
    COMMANDS = ('register', 'login', 'logout', 'addCart', 'checkout', 'submitPayment', 'approvePayment',
                'fulfillCompanyOrder', 'saveShipping', 'saveProduct')

    def __init__(self, base):
        self.lock = threading.Lock()
        self.base = base
        self.photos = {}
        self.storefront = {
            'mode': 'company_direct', 'version': 1,
            'shippingRates': {'Luzon': 15000, 'Visayas': 20000, 'Mindanao': None},
            'paymentInstructions': {'GCash': 'GCash 0917 555 0142 (IRich WorldWide). Use your order number as the message.',
                                    'Bank transfer': ''},
        }
        self.locations = [{'id': 'nationwide', 'name': 'Nationwide', 'active': True}]
        self.sellers = [{'id': 'company', 'name': 'IRich WorldWide', 'locationId': 'nationwide', 'active': True}]
        self.products = []
        for number, (name, category, unit, art, price, stock, points, colour) in enumerate(CATALOG, 1):
            product = {'id': 'P%d' % number, 'locationId': 'nationwide', 'sellerId': 'company', 'name': name,
                       'category': category, 'unit': unit, 'description': name + ', sold and shipped by IRich WorldWide.',
                       'art': art, 'price': price or 0, 'stock': stock, 'pointsPerUnit': points, 'active': True,
                       'pricePending': price is None, 'version': 1, 'images': []}
            self.add_photo(product, png(colour), '.png')
            self.products.append(product)
        self.accounts = {'staff': {'username': 'staff', 'password': hashed('company-staff-1'), 'role': 'company',
                                   'displayName': 'IRich Company staff', 'phone': '', 'address': '',
                                   'externalReferralUsername': ''}}
        self.sessions = {}  # token -> {username, fingerprint}
        self.carts = {}  # username -> {locationId: {productId: quantity}}
        self.orders = []
        self.checkout_keys = {}  # (username, clientKey) -> order id
        self.sequence = 1000

    def add_photo(self, product, data, suffix):
        name = secrets.token_hex(8) + suffix
        self.photos[name] = data
        product['images'].insert(0, {'url': '%s/photos/%s' % (self.base, name)})

    def caller(self, headers, required):
        """The signed-in account of a request, binding its token to the first fingerprint seen."""
        header = headers.get('Authorization', '')
        if not header.startswith('Bearer '):
            if required:
                raise Refused('Sign in first.', 401)
            return None, None
        token = header[len('Bearer '):]
        session = self.sessions.get(token)
        if session is None:
            raise Refused('Your session has ended. Sign in again.', 401)
        fingerprint = headers.get('X-Request-Fingerprint', '')
        if session['fingerprint'] is None and fingerprint:
            session['fingerprint'] = fingerprint
        if not fingerprint or not hmac.compare_digest(session['fingerprint'], fingerprint):
            raise Refused('This session belongs to another device. Sign in again on this device.', 403)
        return self.accounts[session['username']], token

    def snapshot(self, app, account):
        view = {'storefront': self.storefront, 'locations': self.locations, 'sellers': self.sellers,
                'products': self.products, 'session': account and public(account)}
        if account and account['role'] == 'company' and app == 'company':
            view['orders'] = self.orders
            view['accounts'] = [{'username': a['username'], 'externalReferralUsername': a['externalReferralUsername']}
                                for a in self.accounts.values() if a['role'] == 'shopping']
        else:
            view['carts'] = self.carts.get(account['username'], {}) if account else {}
            view['orders'] = [o for o in self.orders if account and o['username'] == account['username']]
        return view

    def command(self, action, options, headers):
        if action not in self.COMMANDS:
            raise Refused('This store does not know the command "%s".' % action, 404)
        account, token = self.caller(headers, action not in ('register', 'login', 'logout'))
        return getattr(self, action)(options, account, token)

    def start(self, account):
        token = secrets.token_urlsafe(32)
        self.sessions[token] = {'username': account['username'], 'fingerprint': None}
        return {'token': token, 'session': public(account)}

    def register(self, o, account, token):
        username = str(o.get('username', '')).strip().lower()
        if not re.fullmatch(r'[a-z0-9_.]{3,30}', username):
            raise Refused('Choose a username of 3 to 30 letters, digits, dots or underscores.')
        if username in self.accounts:
            raise Refused('That username is taken. Choose another.')
        password = o.get('password')
        if not isinstance(password, str) or len(password) < 8:
            raise Refused('Use a password of at least 8 characters.')
        account = {'username': username, 'password': hashed(password), 'role': 'shopping',
                   'displayName': text(o, 'displayName', 'Enter your name.')}
        for key in ('phone', 'address', 'externalReferralUsername'):
            account[key] = str(o.get(key) or '').strip()
        self.accounts[username] = account
        return self.start(account)

    def login(self, o, account, token):
        account = self.accounts.get(str(o.get('username', '')).strip().lower())
        password = o.get('password')
        if (account is None or not isinstance(password, str)
                or not hmac.compare_digest(hashed(password, account['password'].split('$')[0]), account['password'])):
            raise Refused('Incorrect username or password.')
        return self.start(account)

    def logout(self, o, account, token):
        self.sessions.pop(token, None)
        return {}

    def addCart(self, o, account, token):
        shopper(account)
        location = o.get('locationId')
        product = self.product(o.get('productId'))
        if product['locationId'] != location:
            raise Refused('This product is not sold in this area.')
        quantity = o.get('quantity')
        if isinstance(quantity, bool) or not isinstance(quantity, int) or quantity == 0:
            raise Refused('Enter a quantity.')
        cart = self.carts.setdefault(account['username'], {}).setdefault(location, {})
        count = cart.get(product['id'], 0) + quantity
        if quantity > 0:
            if not product['active'] or product['pricePending']:
                raise Refused('%s cannot be ordered yet.' % product['name'])
            limit = min(product['stock'], 999)
            if cart.get(product['id'], 0) >= limit:
                raise Refused('No more %s can be added.' % product['name'])
            count = min(count, limit)
        if count > 0:
            cart[product['id']] = count
        else:
            cart.pop(product['id'], None)
        return {'locationId': location, 'cart': cart}

    def checkout(self, o, account, token):
        shopper(account)
        key = text(o, 'clientKey', 'Review the order again before placing it.')
        # A retry of an order already placed answers that order instead of placing another.
        placed = self.checkout_keys.get((account['username'], key))
        if placed:
            return self.order(placed)
        delivery = {k: text(o, k, 'Complete all delivery details.')
                    for k in ('customer', 'phone', 'address', 'city', 'province', 'postalCode')}
        if not re.fullmatch(r'[0-9]{4}', delivery['postalCode']):
            raise Refused('Enter a four-digit Philippine postal code.')
        region, method = o.get('shippingRegion'), o.get('paymentMethod')
        rates, instructions = self.storefront['shippingRates'], self.storefront['paymentInstructions']
        if region not in REGIONS or rates.get(region) is None:
            raise Refused('Company must set the shipping rate for your region before checkout.')
        if method not in PAYMENTS:
            raise Refused('Choose a payment method.')
        if method != 'COD' and not instructions.get(method):
            raise Refused('Company must set payment instructions before using this method.')
        if o.get('expectedShippingVersion') != self.storefront['version']:
            raise Refused('Shipping or payment settings changed. Review your order again.')
        location = o.get('locationId')
        cart = self.carts.get(account['username'], {}).get(location)
        if not cart:
            raise Refused('Your cart is empty.')
        if o.get('expectedCart') != cart:
            raise Refused('Your cart changed. Review your order again.')
        versions = o.get('expectedProductVersions') or {}
        items, subtotal, points = [], 0, 0
        for product_id, quantity in cart.items():
            product = self.product(product_id)
            if not product['active'] or product['pricePending']:
                raise Refused('%s is no longer available. Remove it from your cart.' % product['name'])
            if versions.get(product_id) != product['version']:
                raise Refused('%s changed. Review your order again.' % product['name'])
            if quantity > product['stock']:
                raise Refused('Only %d of %s left. Update your cart.' % (product['stock'], product['name']))
            items.append({'productId': product_id, 'name': product['name'], 'quantity': quantity,
                          'price': product['price'], 'pointsPerUnit': product['pointsPerUnit']})
            subtotal += product['price'] * quantity
            points += product['pointsPerUnit'] * quantity
        total = subtotal + rates[region]
        if o.get('expectedTotal') != total or o.get('expectedTotalPoints') != points:
            raise Refused('The order total changed. Review your order again.')
        for item in items:
            self.product(item['productId'])['stock'] -= item['quantity']
        self.sequence += 1
        order = dict(delivery, id='CO-%d' % self.sequence, username=account['username'], locationId=location,
                     deliveryLocationId=o.get('deliveryLocationId', location), shippingRegion=region,
                     paymentMethod=method, items=items, subtotal=subtotal, shipping=rates[region], total=total,
                     totalPoints=points, status='placed',
                     paymentStatus='cod_due' if method == 'COD' else 'awaiting_payment',
                     paymentInstructions=instructions.get(method, '') if method != 'COD' else '',
                     externalReferralUsername=account['externalReferralUsername'], createdAt=now())
        self.orders.append(order)
        self.checkout_keys[(account['username'], key)] = order['id']
        del self.carts[account['username']][location]
        return order

    def submitPayment(self, o, account, token):
        shopper(account)
        order = self.order(o.get('orderId'))
        if order['username'] != account['username']:
            raise Refused('No such order.', 404)
        reference = text(o, 'reference', 'Enter your GCash or bank transaction reference.')
        if order['status'] == 'cancelled' or order['paymentStatus'] not in ('awaiting_payment', 'submitted'):
            raise Refused('This order is not waiting for a payment reference.')
        order.update(paymentStatus='submitted', paymentReference=reference, paymentSubmittedAt=now())
        return order

    def approvePayment(self, o, account, token):
        staff(account)
        order = self.order(o.get('orderId'))
        if not (order['paymentStatus'] == 'submitted'
                or (order['paymentStatus'] == 'cod_due' and order['status'] == 'delivered')):
            raise Refused('This payment cannot be verified yet.')
        if o.get('acknowledged') is not True:
            raise Refused('Confirm that you checked and received the full amount.')
        if o.get('amount') != order['total']:
            raise Refused('The received amount must be the order total of %s.' % peso(order['total']))
        reference = text(o, 'reference', 'Enter the verified receipt or remittance reference.')
        order.update(paymentStatus='paid', receiptReference=reference, paidAt=now(), verifiedBy=account['username'])
        return order

    def fulfillCompanyOrder(self, o, account, token):
        staff(account)
        order = self.order(o.get('orderId'))
        if o.get('expectedStatus') != order['status']:
            raise Refused('This order was updated elsewhere. Refresh and try again.', 409)
        step = NEXT_STEP.get(order['status'])
        if step is None:
            raise Refused('This order has no further fulfillment step.')
        if step == 'dispatched':
            order.update(carrier=text(o, 'carrier', 'Enter the courier.'),
                         trackingNumber=text(o, 'trackingNumber', 'Enter the tracking number.'))
        if step == 'delivered':
            order['deliveryProof'] = text(o, 'deliveryProof', 'Enter the delivery proof reference.')
        order.update(status=step, updatedAt=now())
        return order

    def saveShipping(self, o, account, token):
        staff(account)
        if o.get('expectedVersion') != self.storefront['version']:
            raise Refused('Shipping settings were changed elsewhere. Refresh and try again.', 409)
        rates, payments = o.get('shippingRates'), o.get('paymentInstructions')
        if not isinstance(rates, dict) or not isinstance(payments, dict):
            raise Refused('Enter the shipping rates and payment accounts.')
        for region in REGIONS:
            if rates.get(region) is not None:
                whole(rates, region, 'Enter a valid %s shipping rate.' % region)
        for method in PAYMENTS[1:]:
            if not isinstance(payments.get(method, ''), str):
                raise Refused('Enter the %s instructions as text.' % method)
        self.storefront.update(
            shippingRates={region: rates.get(region) for region in REGIONS},
            paymentInstructions={method: payments.get(method, '').strip() for method in PAYMENTS[1:]},
            version=self.storefront['version'] + 1)
        return self.storefront

    def saveProduct(self, o, account, token):
        staff(account)
        product = self.product(o.get('id'))
        if o.get('expectedVersion') != product['version']:
            raise Refused('%s was changed elsewhere. Refresh and try again.' % product['name'], 409)
        changes = {'price': whole(o, 'price', 'Enter a selling price above zero.', 1),
                   'stock': whole(o, 'stock', 'Enter the available stock as a whole number.')}
        for key in ('name', 'category', 'unit', 'description', 'art'):
            if key in o:
                changes[key] = text(o, key, 'Enter the product %s.' % key) if key == 'name' else str(o[key]).strip()
        if 'pointsPerUnit' in o:
            changes['pointsPerUnit'] = whole(o, 'pointsPerUnit', 'Points per item must be a whole number up to 1,000,000.',
                                             0, 1_000_000)
        if 'active' in o:
            changes['active'] = o['active'] is True
        product.update(changes, pricePending=False, version=product['version'] + 1)
        return product

    def upload_photo(self, product_id, data, headers):
        account, _ = self.caller(headers, True)
        staff(account)
        product = self.product(product_id)
        # Every JPEG starts with the SOI marker and a further marker.
        if not data.startswith(b'\xff\xd8\xff'):
            raise Refused('Upload the photo as a JPEG image.')
        self.add_photo(product, data, '.jpg')
        return product

    def product(self, product_id):
        for product in self.products:
            if product['id'] == product_id:
                return product
        raise Refused('This product is no longer in the catalog.', 404)

    def order(self, order_id):
        for order in self.orders:
            if order['id'] == order_id:
                return order
        raise Refused('No such order.', 404)


def options(data):
    try:
        value = json.loads(data or b'{}')
    except ValueError:
        value = None
    if not isinstance(value, dict):
        raise Refused('The request is not a JSON object.')
    return value


def public(account):
    return {k: account[k] for k in ('username', 'role', 'displayName', 'phone', 'address', 'externalReferralUsername')}


def shopper(account):
    if account['role'] != 'shopping':
        raise Refused('Sign in with a shopper account to do this.', 403)


def staff(account):
    if account['role'] != 'company':
        raise Refused('Only company staff can do this.', 403)


def now():
    return int(time.time() * 1000)


class Handler(BaseHTTPRequestHandler):
    server_version = 'StoreStandIn/1'

    def log_message(self, fmt, *args):
        pass

    def base(self):
        return 'http://%s:%d%s' % (self.server.server_address[0], self.server.server_address[1], PREFIX)

    def answer(self, status, body, content_type='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parts(self):
        path = self.path.split('?', 1)[0]
        return [unquote(part) for part in path[len(PREFIX) + 1:].split('/')] if path.startswith(PREFIX + '/') else []

    def store(self, work, body=False):
        """Runs work(store, app, body) under the store's lock and answers its JSON result."""
        try:
            app = self.headers.get('X-App-Role', '')
            if app not in ('shopping', 'company'):
                raise Refused('This app is not supported by the store.')
            data = None
            if body:
                size = int(self.headers.get('Content-Length') or 0)
                if size > MAX_BODY:
                    raise Refused('This upload is too large.', 413)
                data = self.rfile.read(size)
            with self.server.store.lock:
                # Encoded under the lock, so no other request changes the result while it is written.
                result = json.dumps(work(self.server.store, app, data)).encode()
            self.answer(200, result)
        except Refused as refused:
            self.answer(refused.status, {'error': str(refused)})

    def do_GET(self):
        parts = self.parts()
        if parts[:1] == ['updates']:
            return self.update(parts[1:])
        if parts == ['snapshot']:
            return self.store(lambda store, app, _: store.snapshot(app, store.caller(self.headers, False)[0]))
        photo = self.server.store.photos.get(parts[1]) if len(parts) == 2 and parts[0] == 'photos' else None
        if photo is not None:
            return self.answer(200, photo, 'image/png' if parts[1].endswith('.png') else 'image/jpeg')
        return self.answer(404, {'error': 'Not found.'})

    def do_POST(self):
        parts = self.parts()
        if len(parts) == 2 and parts[0] == 'commands':
            return self.store(lambda store, app, data: store.command(parts[1], options(data), self.headers), True)
        if len(parts) == 3 and parts[0] == 'products' and parts[2] == 'photos':
            return self.store(lambda store, app, data: store.upload_photo(parts[1], data, self.headers), True)
        return self.answer(404, {'error': 'Not found.'})

    def update(self, parts):
        folder = self.server.updates
        if folder is None or len(parts) not in (1, 2) or any(p in ('', '.', '..') for p in parts):
            return self.answer(404, {'error': 'No release is published.'})
        if len(parts) == 2 and parts[0] == 'files':
            path = os.path.join(folder, parts[1])
            if not os.path.isfile(path):
                return self.answer(404, {'error': 'No such release file.'})
            with open(path, 'rb') as handle:
                return self.answer(200, handle.read(), 'application/vnd.android.package-archive')
        path = os.path.join(folder, parts[0] + '.json')
        if len(parts) != 1 or not os.path.isfile(path):
            return self.answer(404, {'error': 'No release is published for this app.'})
        with open(path) as handle:
            release = json.load(handle)
        release['url'] = '%s/updates/files/%s' % (self.base(), release['file'])
        return self.answer(200, release)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--updates', default=None, help='folder with release files and {applicationId}.json')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.updates = args.updates
    server.store = Store('http://127.0.0.1:%d%s' % (server.server_address[1], PREFIX))
    print('http://127.0.0.1:%d%s' % (server.server_address[1], PREFIX), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
