/*
 * Stands in for the Waiter server, which can't be had: the REST API under /api/ and the chat
 * (socket.io 2, which the app's socket.io-client 1.0.x speaks to) on one port. Everything is held
 * in memory, seeded from data/*.json at each start (and again on POST /api/reset), and every answer
 * is computed from that store and the request. Routes are listed in README.md.
 *
 *   PORT=3000 node server.js
 */
'use strict';

const crypto = require('crypto');
const http = require('http');
const path = require('path');
const express = require('express');
const multer = require('multer');
const socketIo = require('socket.io');

const DATA_DIR = path.join(__dirname, 'data');
const REFERENCES = require(path.join(DATA_DIR, 'references.json'));
const GEO = require(path.join(DATA_DIR, 'geo.json'));

/** A phone sign-in token is "phone-v1:" followed by the number in E.164 form. */
const PHONE_TOKEN = /^phone-v1:(\+[1-9]\d{7,14})$/;
/** Tips credited per product id; subscriptions make the user VIP for so many days. */
const TIPS_PRODUCTS = {
  sku_v2_10_tips: 10, sku_20_tips: 20, sku_v2_30_tips: 30, sku_v3_30_tips: 30, sku_v2_60_tips: 60,
  sku_10_tips_discount: 10, sku_20_tips_subscribers: 20, sku_45_tips_subscribers: 45, sku_100_tips_subscribers: 100
};
const SUBSCRIPTIONS = { sku_vip_1_month: 30, sku_vip_3_months: 91, sku_vip_12_months: 365 };
const LIST_LIMITS = { hobbies: 5, sports: 5, musicStyles: 3 };
const DETAIL_ELEMENTS = ['eyeColour', 'hairColour', 'wearingStyle', 'bodyShape', 'origin', 'cigarette', 'alcool', 'zodiac'];
const DETAIL_LISTS = ['personalities', 'particularities'];
const LIFE_ELEMENTS = ['educationLevel', 'activity', 'monthlyIncome', 'personalVehicle', 'currentHousing', 'isOwner', 'religion'];
const LIFE_LISTS = ['pets', 'foods'];
const LOVE_ELEMENTS = ['children', 'longtermRelationships', 'longestRelation', 'singleSince', 'relationType', 'familySituation'];
const CRITERIA_NUMBERS = ['minAge', 'maxAge', 'minWeight', 'maxWeight', 'minHeight', 'maxHeight', 'searchRadius'];
const CRITERIA_ELEMENTS = { childrenQuantity: 'childrenQuantity', educationLevel: 'educationLevel', cigarette: 'cigarette' };
const CRITERIA_LISTS = ['religion', 'origin'];

let db;

function reset() {
  const relations = JSON.parse(JSON.stringify(require(path.join(DATA_DIR, 'relations.json'))));
  db = {
    users: JSON.parse(JSON.stringify(require(path.join(DATA_DIR, 'users.json')))),
    tokens: {},
    likes: relations.likes,
    messagesBeforeMatch: relations.messagesBeforeMatch,
    matches: relations.matches,
    chats: relations.chats,
    userCountries: relations.userCountries.map(l => Object.assign({ id: newId() }, l)),
    ratings: [],
    reports: [],
    purchases: [],
    files: {}
  };
  for (const u of db.users) {
    u.viewed = u.viewed || [];
    u.blacklisted = u.blacklisted || [];
    u.lastReturnedProfiles = u.lastReturnedProfiles || [];
    u.devices = u.devices || [];
  }
}

// ---------------------------------------------------------------- helpers

function newId() {
  return crypto.randomBytes(8).toString('hex');
}

function nowIso() {
  return new Date().toISOString();
}

/** Today at 00:00, in this machine's time zone (the app's too). */
function midnight() {
  const d = new Date();
  d.setHours(0, 0, 0, 0);
  return d;
}

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function user(id) {
  return db.users.find(u => u.id === id);
}

function isMatch(a, b) {
  return db.matches.some(m => m.users.includes(a) && m.users.includes(b));
}

function language(lang) {
  return lang === 'fra' ? 'fra' : 'eng';
}

function age(dob) {
  const birth = new Date(dob);
  const today = new Date();
  let years = today.getFullYear() - birth.getFullYear();
  const m = today.getMonth() - birth.getMonth();
  if (m < 0 || (m === 0 && today.getDate() < birth.getDate())) years--;
  return years;
}

function vipActive(u) {
  return !!(u.vipOptions && u.vipOptions.endDate && new Date(u.vipOptions.endDate) > new Date());
}

/** One value of a reference list, in the language asked: {id, value, longValue}. */
function element(list, id, lang) {
  if (id === null || id === undefined) return null;
  const e = (REFERENCES[list] || []).find(x => x.id === id);
  if (!e) return null;
  return { id: e.id, value: e[lang], longValue: e[lang + 'Long'] || e[lang] };
}

function elements(list, ids, lang) {
  return (ids || []).map(id => element(list, id, lang)).filter(e => e);
}

/** The id of an element sent as an id, as {id: n}, or null. */
function elementId(list, v, key) {
  if (v === null || v === undefined) return null;
  const id = typeof v === 'object' ? v.id : v;
  if (!(REFERENCES[list] || []).some(x => x.id === id)) throw new HttpError(422, 'Unknown value for ' + key);
  return id;
}

function elementIds(list, v, key) {
  if (v === null || v === undefined) return [];
  if (!Array.isArray(v)) throw new HttpError(422, key + ' must be a list');
  return v.map(x => elementId(list, x, key));
}

function countryName(countryId, lang) {
  const c = GEO.countries.find(x => x.id === countryId);
  return c ? c[lang] : null;
}

function brief(u) {
  return {
    id: u.id, blocked: u.blocked, geoloc: false,
    _details: { firstname: (u._details || {}).firstname, gender: (u._details || {}).gender },
    uploads: sortedUploads(u)
  };
}

function sortedUploads(u) {
  return (u.uploads || []).slice().sort((a, b) => a.position - b.position);
}

function renderDetails(d, lang) {
  if (!d) return null;
  const out = {
    firstname: d.firstname || null, gender: d.gender || null, lookingFor: d.lookingFor || null, dob: d.dob || null,
    city: d.city || null, country: d.country || null,
    cityLongValue: d.city ? d.city + (d.country ? ', ' + d.country : '') : null,
    height: d.height || null, height_display: d.height ? d.height + ' cm' : null,
    weight: d.weight || null, weight_display: d.weight ? d.weight + ' kg' : null,
    parfum: d.parfum ? { id: null, value: d.parfum, longValue: d.parfum } : null
  };
  for (const k of DETAIL_ELEMENTS) out[k] = element(k, d[k], lang);
  for (const k of DETAIL_LISTS) out[k] = elements(k, d[k], lang);
  return out;
}

function renderSection(s, single, lists, lang) {
  if (!s) return null;
  const out = {};
  for (const k of single) out[k] = element(k, s[k], lang);
  for (const k of lists) out[k] = elements(k, s[k], lang);
  return out;
}

function renderCriteria(c, lang) {
  if (!c) return null;
  const out = {};
  for (const k of CRITERIA_NUMBERS) out[k] = c[k] === undefined ? null : c[k];
  out.minHeightDisplay = c.minHeight ? c.minHeight + ' cm' : null;
  out.maxHeightDisplay = c.maxHeight ? c.maxHeight + ' cm' : null;
  out.minWeightDisplay = c.minWeight ? c.minWeight + ' kg' : null;
  out.maxWeightDisplay = c.maxWeight ? c.maxWeight + ' kg' : null;
  for (const [k, list] of Object.entries(CRITERIA_ELEMENTS)) out[k] = element(list, c[k], lang);
  for (const k of CRITERIA_LISTS) out[k] = elements(k, c[k], lang);
  return out;
}

function notificationsQty(u) {
  return db.likes.filter(l => l.to === u.id && !isMatch(l.from, u.id)).length;
}

function hobbyList(u, key, lang) {
  return elements(key, u[key], lang).map(e => ({ id: e.id, value: e.value }));
}

const PRIVATE = ['tips', 'vip', 'vipOptions', 'notificationsQty', 'coupDouble', 'lastCoupDouble', 'lastVisit',
  'lastGetProfiles', 'lastLikeDate', 'criteriaModified', 'startDateTipsOffer', 'endDateTipsOffer', 'nr',
  'location', '_searchCriteria', 'viewed', 'lastReturnedProfiles', 'device', 'pushId'];

/**
 * A user as the app reads it. Another user's profile leaves out what only its owner sees, and
 * adds what concerns the viewer: the message they wrote before a match, and the viewer's rating.
 * "fields" keeps only the named properties; "include" adds related lists.
 */
function renderUser(u, viewerId, lang, filter) {
  const out = {
    id: u.id, email: u.email || null, blocked: !!u.blocked, vip: vipActive(u), vipOptions: u.vipOptions || null,
    tips: u.tips || 0, verified: u.verified || 0, notificationsQty: notificationsQty(u),
    coupDouble: u.coupDouble || 0, lastCoupDouble: u.lastCoupDouble || null, lastVisit: u.lastVisit || null,
    lastGetProfiles: u.lastGetProfiles || null, lastLikeDate: u.lastLikeDate || null,
    criteriaModified: u.criteriaModified || null, startDateTipsOffer: u.startDateTipsOffer || null,
    endDateTipsOffer: u.endDateTipsOffer || null, nr: !!u.nr, geoloc: false, location: u.location || null,
    _details: renderDetails(u._details, lang),
    _lifeSkills: renderSection(u._lifeSkills, LIFE_ELEMENTS, LIFE_LISTS, lang),
    _loveLife: renderSection(u._loveLife, LOVE_ELEMENTS, [], lang),
    _searchCriteria: renderCriteria(u._searchCriteria, lang),
    viewed: u.viewed.map(v => ({ userId: v.userId, date: v.date, geoloc: !!v.geoloc })),
    lastReturnedProfiles: u.lastReturnedProfiles.map(user).filter(x => x).map(brief),
    uploadsList: sortedUploads(u),
    device: u.devices[u.devices.length - 1] || null,
    pushId: u.pushId || null
  };
  if (viewerId !== u.id) {
    for (const k of PRIVATE) delete out[k];
    const m = db.messagesBeforeMatch.find(x => x.from === u.id && x.to === viewerId);
    out.message = m ? m.message : null;
    const r = db.ratings.find(x => x.from === viewerId && x.to === u.id);
    out.note = r ? r.note : null;
  }
  let result = out;
  if (filter.fields) {
    const names = Array.isArray(filter.fields) ? filter.fields : Object.keys(filter.fields).filter(k => filter.fields[k]);
    result = {};
    for (const k of names) if (k in out) result[k] = out[k];
  }
  let include = filter.include || [];
  if (!Array.isArray(include)) include = [include];
  for (const inc of include) {
    if (inc === 'uploads') result.uploads = sortedUploads(u);
    else if (inc in LIST_LIMITS) result[inc] = hobbyList(u, inc, lang);
    else if (inc === 'countries') result.countries = userCountries(u.id, lang).map(l => l.country);
    else if (inc === 'identities') result.identities = [{ provider: 'phone', profile: { _json: {} } }];
  }
  return result;
}

function parseFilter(text) {
  if (!text) return {};
  try {
    return JSON.parse(text);
  } catch (e) {
    throw new HttpError(400, 'The filter is not JSON');
  }
}

function userCountries(userId, lang) {
  return db.userCountries.filter(l => l.myuserId === userId)
    .sort((a, b) => a.position - b.position)
    .map(l => Object.assign({}, l, { country: { id: l.countryId, countryName: countryName(l.countryId, lang) } }));
}

function inRange(value, min, max) {
  if (value === null || value === undefined) return true;
  return (min === null || min === undefined || value >= min) && (max === null || max === undefined || value <= max);
}

function distanceKm(a, b) {
  const rad = x => x * Math.PI / 180;
  const [lng1, lat1] = a.coordinates;
  const [lng2, lat2] = b.coordinates;
  const h = Math.sin(rad(lat2 - lat1) / 2) ** 2 + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lng2 - lng1) / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(h));
}

/** The users the daily search may suggest: of the wanted gender, within the criteria, not seen before. */
function candidates(u) {
  const d = u._details || {};
  const c = u._searchCriteria || {};
  const seen = new Set(u.viewed.map(v => v.userId));
  const black = new Set(u.blacklisted.map(b => b.id));
  return db.users.filter(o => {
    const od = o._details || {};
    const ol = o._lifeSkills || {};
    if (o.id === u.id || o.blocked || !o.phone || !od.dob || seen.has(o.id) || black.has(o.id)) return false;
    if (o.blacklisted.some(b => b.id === u.id) || isMatch(u.id, o.id)) return false;
    if (od.gender !== d.lookingFor || (od.lookingFor && d.gender && od.lookingFor !== d.gender)) return false;
    if (!inRange(age(od.dob), c.minAge, c.maxAge) || !inRange(od.height, c.minHeight, c.maxHeight)
      || !inRange(od.weight, c.minWeight, c.maxWeight)) return false;
    if (c.cigarette && od.cigarette && od.cigarette !== c.cigarette) return false;
    if (c.educationLevel && ol.educationLevel && ol.educationLevel !== c.educationLevel) return false;
    const children = (o._loveLife || {}).children;
    if (c.childrenQuantity === 1 && children > 0) return false;
    if (c.childrenQuantity === 2 && children === 0) return false;
    if ((c.religion || []).length && !c.religion.includes(ol.religion)) return false;
    if ((c.origin || []).length && !c.origin.includes(od.origin)) return false;
    if (c.searchRadius && u.location && o.location && distanceKm(u.location, o.location) > c.searchRadius) return false;
    return true;
  });
}

/** Today's search: one suggestion, recorded as seen; "nr" says whether it found nobody. */
function runSearch(u) {
  const picks = candidates(u).slice(0, 1);
  const now = nowIso();
  u.lastReturnedProfiles = picks.map(p => p.id);
  u.lastGetProfiles = now;
  u.nr = picks.length === 0;
  for (const p of picks) u.viewed.push({ userId: p.id, date: now, geoloc: false });
}

function searchedToday(u) {
  return u.lastGetProfiles && new Date(u.lastGetProfiles) >= midnight();
}

/** The two become a match; a message written before it opens their chat. */
function makeMatch(a, b) {
  db.likes = db.likes.filter(l => !((l.from === a && l.to === b) || (l.from === b && l.to === a)));
  db.matches.push({ users: [a, b], date: nowIso() });
  const pending = db.messagesBeforeMatch.filter(m => (m.from === a && m.to === b) || (m.from === b && m.to === a));
  for (const m of pending) db.chats.push({ sender_id: m.from, receiver_id: m.to, msg: m.message, date_sent: m.date });
  db.messagesBeforeMatch = db.messagesBeforeMatch.filter(m => !pending.includes(m));
}

function spendTips(u, n) {
  if ((u.tips || 0) < n) throw new HttpError(402, 'Not enough tips');
  u.tips -= n;
}

function int(v, key) {
  if (v === null || v === undefined) return null;
  const n = Number(v);
  if (!Number.isInteger(n)) throw new HttpError(422, key + ' must be a whole number');
  return n;
}

function normalize(text) {
  return text.normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();
}

// ---------------------------------------------------------------- REST

const app = express();
app.use(express.json());
const api = express.Router();
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 10 * 1024 * 1024 } });

/** Wraps a handler: an HttpError (or any error) becomes {"error":{"statusCode","message"}}. */
function route(handler) {
  return (req, res) => {
    try {
      const result = handler(req, res);
      if (result === undefined) res.status(204).end();
      else res.json(result);
    } catch (e) {
      const status = e.status || 500;
      if (status === 500) console.error(e);
      res.status(status).json({ error: { statusCode: status, message: e.message } });
    }
  };
}

/** The signed-in user of the access_token; "own" also requires the :id of the path to be them. */
function auth(req, own) {
  const token = db.tokens[req.query.access_token];
  if (!token) throw new HttpError(401, 'Authorization Required');
  const me = user(token.userId);
  if (own && req.params.id !== me.id) throw new HttpError(403, 'Not your account');
  return me;
}

function own(req) {
  return auth(req, true);
}

api.post('/reset', route(() => {
  reset();
  return { status: 'OK' };
}));

api.post('/auth/:provider', route(req => {
  if (req.params.provider !== 'phone') throw new HttpError(503, 'This sign-in provider is not available here');
  const m = PHONE_TOKEN.exec((req.body || {}).token || '');
  if (!m) throw new HttpError(401, 'Invalid phone sign-in token');
  let u = db.users.find(x => x.phone === m[1]);
  if (!u) {
    u = {
      id: newId(), phone: m[1], email: null, blocked: false, tips: 0, verified: 0, coupDouble: 0, language: 'eng',
      _details: {}, _lifeSkills: {}, _loveLife: {}, _searchCriteria: {}, hobbies: [], sports: [], musicStyles: [],
      uploads: [], viewed: [], blacklisted: [], lastReturnedProfiles: [], devices: []
    };
    db.users.push(u);
  }
  const token = { id: crypto.randomBytes(32).toString('hex'), created: nowIso(), ttl: 1209600, userId: u.id };
  db.tokens[token.id] = token;
  return Object.assign({}, token, { user: renderUser(u, u.id, language(u.language), {}) });
}));

api.get('/users/:id', route(req => {
  const me = auth(req);
  const u = user(req.params.id);
  if (!u) throw new HttpError(404, 'Unknown user');
  if (req.query.lang && u === me) me.language = language(req.query.lang);
  return renderUser(u, me.id, language(req.query.lang || me.language), parseFilter(req.query.filter));
}));

api.patch('/users/:id', route(req => {
  const me = own(req);
  for (const [k, v] of Object.entries(req.body || {})) {
    if (k !== 'lastReturnedProfiles' || !Array.isArray(v)) throw new HttpError(422, 'Cannot update ' + k);
    me.lastReturnedProfiles = v.map(x => (typeof x === 'object' ? x.id : x)).filter(id => user(id));
  }
  return renderUser(me, me.id, language(me.language), {});
}));

api.patch('/users/:id/details', route(req => {
  const me = own(req);
  const d = me._details = me._details || {};
  const life = me._lifeSkills = me._lifeSkills || {};
  const love = me._loveLife = me._loveLife || {};
  for (const [k, v] of Object.entries(req.body || {})) {
    if (['firstname', 'city', 'country'].includes(k)) d[k] = v === null ? null : String(v).trim();
    else if (k === 'gender' || k === 'lookingFor') {
      if (v !== null && v !== 'M' && v !== 'F') throw new HttpError(422, k + ' must be M or F');
      if (k === 'lookingFor' && d.lookingFor !== v) me.criteriaModified = nowIso();
      d[k] = v;
    } else if (k === 'dob') {
      if (v === null) { d.dob = null; continue; }
      const p = /^(\d{4})-(\d{1,2})-(\d{1,2}) (\d{1,2}):(\d{2}):(\d{2})$/.exec(v);
      if (!p) throw new HttpError(422, 'dob must be yyyy-M-d HH:mm:ss');
      d.dob = new Date(+p[1], p[2] - 1, +p[3], +p[4], +p[5], +p[6]).toISOString();
    } else if (k === 'height' || k === 'weight') d[k] = int(v, k);
    else if (k === 'parfum') d.parfum = v === null ? null : String(typeof v === 'object' ? v.value : v).slice(0, 20);
    else if (DETAIL_ELEMENTS.includes(k)) d[k] = elementId(k, v, k);
    else if (DETAIL_LISTS.includes(k)) d[k] = elementIds(k, v, k);
    else if (LIFE_ELEMENTS.includes(k)) life[k] = elementId(k, v, k);
    else if (LIFE_LISTS.includes(k)) life[k] = elementIds(k, v, k);
    else if (LOVE_ELEMENTS.includes(k)) love[k] = elementId(k, v, k);
    else throw new HttpError(422, 'Unknown detail ' + k);
  }
}));

api.patch('/users/:id/searchCriteria', route(req => {
  const me = own(req);
  const c = me._searchCriteria = me._searchCriteria || {};
  for (const [k, v] of Object.entries(req.body || {})) {
    if (CRITERIA_NUMBERS.includes(k)) c[k] = int(v, k);
    else if (k in CRITERIA_ELEMENTS) c[k] = elementId(CRITERIA_ELEMENTS[k], v, k);
    else if (CRITERIA_LISTS.includes(k)) c[k] = elementIds(k, v, k);
    else throw new HttpError(422, 'Unknown criterion ' + k);
  }
  me.criteriaModified = nowIso();
}));

api.post('/users/:id/lastVisit', route(req => {
  const me = own(req);
  me.lastVisit = new Date(Date.now() - (int(req.query.minutesAgo, 'minutesAgo') || 0) * 60000).toISOString();
  return { lastVisit: me.lastVisit };
}));

api.put('/users/:id/device', route(req => {
  const me = own(req);
  const device = req.body || {};
  if (!device.deviceId) throw new HttpError(422, 'deviceId is needed');
  const known = me.devices.some(x => x.deviceId === device.deviceId);
  me.devices = me.devices.filter(x => x.deviceId !== device.deviceId).concat([Object.assign({ updated: nowIso() }, device)]);
  return { result: known };
}));

api.put('/users/:id/pushId', route(req => {
  const me = own(req);
  if (!(req.body || {}).pushId) throw new HttpError(422, 'pushId is needed');
  me.pushId = req.body.pushId;
}));

api.put('/users/:id/location', route(req => {
  const me = own(req);
  const c = (req.body || {}).coordinates;
  if (!Array.isArray(c) || c.length !== 2 || !c.every(Number.isFinite)) throw new HttpError(422, 'coordinates must be [longitude, latitude]');
  me.location = { type: 'Point', coordinates: c };
}));

api.post('/users/:id/launchSearch', route(req => {
  const me = own(req);
  if (searchedToday(me)) return { result: false };
  runSearch(me);
  return { result: true };
}));

api.post('/users/:id/dailySearch', route(req => {
  const me = own(req);
  if (req.query.useCoupDouble === 'true') {
    const vip = vipActive(me);
    if (!vip && !(me.coupDouble > 0)) throw new HttpError(402, 'No coup double left');
    if (me.lastCoupDouble && new Date(me.lastCoupDouble) >= midnight()) throw new HttpError(409, 'The coup double was already used today');
    if (!vip) me.coupDouble -= 1;
    me.lastCoupDouble = nowIso();
  } else if (searchedToday(me)) {
    return { result: false };
  }
  runSearch(me);
  return { result: true };
}));

api.get('/users/:id/detailsAndPhotos', route(req => {
  own(req);
  let ids = req.query.ids || [];
  if (!Array.isArray(ids)) ids = [ids];
  return ids.map(user).filter(u => u).map(brief);
}));

api.get('/users/:id/viewed/count', route(req => ({ count: own(req).viewed.length })));

api.delete('/users/:id/viewed/:viewedId', route(req => {
  const me = own(req);
  const before = me.viewed.length;
  me.viewed = me.viewed.filter(v => v.userId !== req.params.viewedId);
  if (me.viewed.length === before) throw new HttpError(404, 'Not in the viewed profiles');
  me.lastReturnedProfiles = me.lastReturnedProfiles.filter(id => id !== req.params.viewedId);
  return { count: before - me.viewed.length };
}));

api.post('/users/:id/blacklisted', route(req => {
  const me = own(req);
  const body = req.body || {};
  if (!user(body.id)) throw new HttpError(404, 'Unknown user');
  const entry = { id: body.id, date: body.date ? new Date(body.date).toISOString() : nowIso() };
  me.blacklisted = me.blacklisted.filter(b => b.id !== body.id).concat([entry]);
  return { userId: entry.id, date: entry.date, geoloc: false };
}));

api.post('/users/:id/choose', route(req => {
  const me = own(req);
  const msg = (req.body || {}).msg || {};
  const other = user(msg.choosenId);
  if (!other || other === me) throw new HttpError(404, 'Unknown user');
  if (msg.price === 1) spendTips(me, 1);
  me.lastLikeDate = nowIso();
  if (db.likes.some(l => l.from === other.id && l.to === me.id)) {
    const withMessage = db.messagesBeforeMatch.some(m => m.from === other.id && m.to === me.id);
    makeMatch(me.id, other.id);
    return { status: withMessage ? 'MATCH_WITH_MESSAGE' : 'MATCH!' };
  }
  if (!db.likes.some(l => l.from === me.id && l.to === other.id)) db.likes.push({ from: me.id, to: other.id, date: nowIso() });
  return { status: 'LIKE' };
}));

api.post('/users/:id/discoverMatch', route(req => {
  const me = own(req);
  const qty = int(((req.body || {}).data || {}).qty, 'qty') || 0;
  const pending = db.likes.filter(l => l.to === me.id && !isMatch(l.from, me.id)).sort((a, b) => a.date.localeCompare(b.date));
  const discovered = pending.slice(0, Math.max(0, qty));
  spendTips(me, 2 * discovered.length);
  for (const l of discovered) makeMatch(me.id, l.from);
  return { status: 'OK', discovered: discovered.length };
}));

api.post('/users/:id/messageBeforeMatch', route(req => {
  const me = own(req);
  const other = user(req.query.likeId);
  const message = (req.query.message || '').trim();
  if (!other || other === me) throw new HttpError(404, 'Unknown user');
  if (!message) throw new HttpError(422, 'The message is empty');
  spendTips(me, 1);
  db.messagesBeforeMatch = db.messagesBeforeMatch.filter(m => !(m.from === me.id && m.to === other.id))
    .concat([{ from: me.id, to: other.id, message, date: nowIso() }]);
  if (!db.likes.some(l => l.from === me.id && l.to === other.id)) db.likes.push({ from: me.id, to: other.id, date: nowIso() });
  return { status: 'OK' };
}));

api.put('/users/:id/ratings/:ratedId', route(req => {
  const me = own(req);
  const note = int(req.query.note, 'note');
  if (!user(req.params.ratedId)) throw new HttpError(404, 'Unknown user');
  if (note === null || note < 1 || note > 5) throw new HttpError(422, 'note must be 1 to 5');
  db.ratings = db.ratings.filter(r => !(r.from === me.id && r.to === req.params.ratedId))
    .concat([{ from: me.id, to: req.params.ratedId, note }]);
  return { note };
}));

api.post('/users/:id/reports', route(req => {
  const me = own(req);
  const data = (req.body || {}).data || {};
  if (!user(data.userid)) throw new HttpError(404, 'Unknown user');
  const report = { id: newId(), from: me.id, to: data.userid, reason_code: int(data.reason_code, 'reason_code'), date: nowIso() };
  db.reports.push(report);
  return report;
}));

api.get('/users/:id/matches', route(req => {
  const me = own(req);
  return db.matches.filter(m => m.users.includes(me.id)).sort((a, b) => b.date.localeCompare(a.date))
    .map(m => user(m.users.find(id => id !== me.id))).filter(u => u)
    .map(u => Object.assign(brief(u), {
      email: u.email || null,
      hasMessage: db.chats.some(c => (c.sender_id === u.id && c.receiver_id === me.id) || (c.sender_id === me.id && c.receiver_id === u.id))
    }));
}));

api.delete('/users/:id/matches/:otherId', route(req => {
  const me = own(req);
  const before = db.matches.length;
  db.matches = db.matches.filter(m => !(m.users.includes(me.id) && m.users.includes(req.params.otherId)));
  if (db.matches.length === before) throw new HttpError(404, 'Not a match');
  return { count: 1 };
}));

for (const key of Object.keys(LIST_LIMITS)) {
  api.get('/users/:id/' + key, route(req => {
    const me = own(req);
    return hobbyList(me, key, language(me.language));
  }));
  api.put('/users/:id/' + key, route(req => {
    const me = own(req);
    const ids = [...new Set(elementIds(key, req.body, key))];
    if (ids.length > LIST_LIMITS[key]) throw new HttpError(422, 'At most ' + LIST_LIMITS[key] + ' ' + key);
    me[key] = ids;
    return hobbyList(me, key, language(me.language));
  }));
}

api.get('/usercountries', route(req => {
  const me = auth(req);
  const where = parseFilter(req.query.filter).where || {};
  return userCountries(where.myuserId || me.id, language(me.language));
}));

api.put('/users/:id/countries/rel/:countryId', route(req => {
  const me = own(req);
  const countryId = int(req.params.countryId, 'countryId');
  const position = int((req.body || {}).position, 'position');
  if (!GEO.countries.some(c => c.id === countryId)) throw new HttpError(404, 'Unknown country');
  if (position === null || position < 1 || position > 5) throw new HttpError(422, 'position must be 1 to 5');
  let link = db.userCountries.find(l => l.myuserId === me.id && l.countryId === countryId);
  if (!link) {
    if (db.userCountries.filter(l => l.myuserId === me.id).length >= 5) throw new HttpError(422, 'At most 5 countries');
    link = { id: newId(), myuserId: me.id, countryId };
    db.userCountries.push(link);
  }
  link.position = position;
  return link;
}));

api.delete('/users/:id/countries/rel/:countryId', route(req => {
  const me = own(req);
  const countryId = int(req.params.countryId, 'countryId');
  const before = db.userCountries.length;
  db.userCountries = db.userCountries.filter(l => !(l.myuserId === me.id && l.countryId === countryId));
  if (db.userCountries.length === before) throw new HttpError(404, 'Not in the travel countries');
}));

api.get('/countries', route(req => {
  const me = auth(req);
  const lang = language(req.query.lang || me.language);
  return GEO.countries.map(c => ({ id: c.id, countryName: c[lang] })).sort((a, b) => a.countryName.localeCompare(b.countryName));
}));

/** Cities like the pattern: '%' matches anything, accents and case are ignored, the name starts with it. */
api.get('/cities', route(req => {
  const me = auth(req);
  const lang = language(me.language);
  const pattern = normalize(req.query.q || '');
  const regex = new RegExp('^' + pattern.split('%').map(p => p.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')).join('.*'));
  return GEO.cities.filter(c => regex.test(normalize(c.cityName))).slice(0, 10)
    .map(c => ({ cityName: c.cityName, countryName: countryName(c.countryId, lang) }));
}));

api.get('/references/:criteria', route(req => {
  const me = auth(req);
  const list = REFERENCES[req.params.criteria];
  if (!list) throw new HttpError(404, 'Unknown list ' + req.params.criteria);
  const lang = language(req.query.lang || me.language);
  return list.filter(e => !e.gender || !req.query.gender || e.gender === req.query.gender)
    .map(e => element(req.params.criteria, e.id, lang));
}));

function storeImage(req, me, field) {
  if (!req.file || req.file.fieldname !== field) throw new HttpError(422, 'The ' + field + ' part is missing');
  if (!/^image\//.test(req.file.mimetype)) throw new HttpError(422, 'Not an image');
  const name = me.id + '-' + newId() + '.jpg';
  db.files[name] = req.file.buffer;
  return name;
}

api.post('/users/:id/uploads', upload.single('uploadedFile'), route(req => {
  const me = own(req);
  const name = storeImage(req, me, 'uploadedFile');
  const position = me.uploads.reduce((max, x) => Math.max(max, x.position), 0) + 1;
  const up = { id: newId(), url: '/uploads/' + name, position, status: 'pending' };
  me.uploads.push(up);
  return { response: up };
}));

/** Moves a photo to the position; the others keep their order around it, numbered from 1. */
api.patch('/users/:id/uploads/:uploadId', route(req => {
  const me = own(req);
  const up = me.uploads.find(x => x.id === req.params.uploadId);
  if (!up) throw new HttpError(404, 'Unknown upload');
  const position = int((req.body || {}).position, 'position');
  if (position === null || position < 1) throw new HttpError(422, 'position must be 1 or more');
  const others = sortedUploads(me).filter(x => x !== up);
  others.splice(Math.min(position, others.length + 1) - 1, 0, up);
  others.forEach((x, i) => { x.position = i + 1; });
  return up;
}));

api.post('/users/:id/selfie', upload.single('selfie'), route(req => {
  const me = own(req);
  storeImage(req, me, 'selfie');
  me.verified = 1;
  return { verified: me.verified };
}));

api.post('/users/:id/purchases', route(req => {
  const me = own(req);
  const { productId, purchaseToken, type } = req.body || {};
  if (!purchaseToken) throw new HttpError(422, 'purchaseToken is needed');
  if (db.purchases.some(p => p.purchaseToken === purchaseToken)) throw new HttpError(409, 'Purchase already registered');
  if (type && (type === 'subs') !== (productId in SUBSCRIPTIONS)) throw new HttpError(422, productId + ' is not of type ' + type);
  if (productId in TIPS_PRODUCTS) {
    me.tips = (me.tips || 0) + TIPS_PRODUCTS[productId];
  } else if (productId in SUBSCRIPTIONS) {
    const from = vipActive(me) ? new Date(me.vipOptions.endDate) : new Date();
    me.vipOptions = { productId, endDate: new Date(from.getTime() + SUBSCRIPTIONS[productId] * 86400000).toISOString() };
  } else {
    throw new HttpError(422, 'Unknown product ' + productId);
  }
  db.purchases.push({ userId: me.id, productId, purchaseToken, date: nowIso() });
  return { tips: me.tips, vip: vipActive(me) };
}));

app.use('/api', api);

// ---------------------------------------------------------------- chat

const server = http.createServer(app);
const io = socketIo(server);

/** The chat payloads arrive as JSON text or as objects. */
function payload(data) {
  if (typeof data === 'string') {
    try {
      return JSON.parse(data);
    } catch (e) {
      return null;
    }
  }
  return data;
}

function conversation(a, b) {
  return db.chats.filter(c => (c.sender_id === a && c.receiver_id === b) || (c.sender_id === b && c.receiver_id === a))
    .sort((x, y) => y.date_sent.localeCompare(x.date_sent));
}

io.on('connection', socket => {
  let me = null;
  let dst = null;

  socket.on('authentication', data => {
    data = payload(data) || {};
    const token = db.tokens[data.id];
    if (!token || token.userId !== data.userId || !user(data.dstId) || !isMatch(data.userId, data.dstId)) {
      socket.emit('unauthorized', { message: 'Authentication failed' });
      socket.disconnect(true);
      return;
    }
    me = data.userId;
    dst = data.dstId;
    socket.join('chat:' + me + ':' + dst);
    socket.emit('authenticated', true);
  });

  socket.on('user_name', (senderId, dstId, limit, skip) => {
    if (!me || senderId !== me || dstId !== dst) return;
    const all = conversation(me, dst);
    // An empty conversation has no page: the app keeps its intro until the first message.
    if (!all.length) return;
    const page = all.slice(skip || 0, (skip || 0) + (limit || 20))
      .map(c => ({ sender_id: c.sender_id, msg: c.msg, date_sent: c.date_sent }));
    socket.emit('chat message', { discussion: page, total: all.length });
  });

  socket.on('chat message', (data, ack) => {
    const m = payload(data);
    const ok = !!(me && m && m.sender_id === me && m.receiver_id === dst && typeof m.msg === 'string' && m.msg.trim());
    if (ok) {
      const entry = { sender_id: me, receiver_id: dst, msg: m.msg, date_sent: nowIso() };
      db.chats.push(entry);
      const message = { discussion: [{ sender_id: me, msg: entry.msg, date_sent: entry.date_sent }], total: 0 };
      io.to('chat:' + me + ':' + dst).to('chat:' + dst + ':' + me).emit('chat message', message);
    }
    if (typeof ack === 'function') ack(ok);
  });

  socket.on('typing', data => {
    const m = payload(data);
    if (me && m && m.sender_id === me) io.to('chat:' + dst + ':' + me).emit('typing', { sender_id: me });
  });
});

reset();
const port = Number(process.env.PORT || 3000);
server.listen(port, '127.0.0.1', () => console.log('Waiter server replacement listening on 127.0.0.1:' + port));
