/*
 * tlv.h - tag-length-value helpers of the stand-in for the native PCL libraries (device stand-in
 * for tests under Robolectric). Included by pclapi.c and pclutilapi.c.
 *
 * The stand-in uses one simple TLV form of its own:
 *   item  = tag (1 byte), length (1 byte), value (length bytes, so at most 255)
 *   frame = a sequence of items that fills the frame length exactly
 *
 * Tags:
 *   0x01 name                 any length
 *   0x02 MAC address          6 bytes
 *   0x03 IPv4 address         4 bytes, first octet first
 *   0x04 SSL flag             1 byte, 0 or 1
 *   0x10 request type         4 bytes, big-endian
 *   0x11 data                 any length
 *   0x12 extra data           any length
 *   0x13 value                4 bytes, big-endian
 *   0x14 extra value          4 bytes, big-endian
 *
 * Writing: tlv_init, then tlv_put / tlv_put_u32; a put that does not fit (or a value longer
 * than 255 bytes) marks the writer failed, and every later put fails too.
 * Reading: tlv_check validates a whole frame, tlv_find returns the first item with a tag.
 */
#ifndef PCL_TLV_H
#define PCL_TLV_H

#include <stddef.h>
#include <string.h>

#define TLV_TAG_NAME         0x01
#define TLV_TAG_MAC          0x02
#define TLV_TAG_IPV4         0x03
#define TLV_TAG_SSL          0x04
#define TLV_TAG_REQUEST_TYPE 0x10
#define TLV_TAG_DATA         0x11
#define TLV_TAG_EXTRA_DATA   0x12
#define TLV_TAG_VALUE        0x13
#define TLV_TAG_EXTRA_VALUE  0x14

#define TLV_MAX_VALUE 255
#define TLV_MAC_LEN   6
#define TLV_IPV4_LEN  4

/* Large enough for any frame the stand-in encodes (at most four items of 2 + 255 bytes). */
#define TLV_FRAME_MAX 1200

struct tlv_writer {
    unsigned char *buf;
    size_t cap;
    size_t len;
    int failed;
};

static inline void tlv_init(struct tlv_writer *w, unsigned char *buf, size_t cap)
{
    w->buf = buf;
    w->cap = cap;
    w->len = 0;
    w->failed = 0;
}

/* Appends one item. Returns 0, or -1 when it does not fit or the value is too long. */
static inline int tlv_put(struct tlv_writer *w, unsigned char tag, const unsigned char *value,
                          size_t len)
{
    if (w->failed || len > TLV_MAX_VALUE || w->cap - w->len < len + 2) {
        w->failed = 1;
        return -1;
    }
    w->buf[w->len] = tag;
    w->buf[w->len + 1] = (unsigned char)len;
    if (len > 0)
        memcpy(w->buf + w->len + 2, value, len);
    w->len += len + 2;
    return 0;
}

/* Appends a 4-byte big-endian item. */
static inline int tlv_put_u32(struct tlv_writer *w, unsigned char tag, unsigned long v)
{
    unsigned char b[4];

    b[0] = (unsigned char)((v >> 24) & 0xff);
    b[1] = (unsigned char)((v >> 16) & 0xff);
    b[2] = (unsigned char)((v >> 8) & 0xff);
    b[3] = (unsigned char)(v & 0xff);
    return tlv_put(w, tag, b, 4);
}

/* Returns 1 when the items fill len exactly, 0 when one runs past len. */
static inline int tlv_check(const unsigned char *frame, size_t len)
{
    size_t pos = 0;

    while (pos < len) {
        if (len - pos < 2)
            return 0;
        if (len - pos - 2 < frame[pos + 1])
            return 0;
        pos += 2 + frame[pos + 1];
    }
    return 1;
}

/*
 * Finds the first item with the tag in a frame that passed tlv_check.
 * Returns 1 and sets *value and *vlen, or 0 when there is no such item.
 */
static inline int tlv_find(const unsigned char *frame, size_t len, unsigned char tag,
                           const unsigned char **value, size_t *vlen)
{
    size_t pos = 0;

    while (pos + 2 <= len && pos + 2 + frame[pos + 1] <= len) {
        if (frame[pos] == tag) {
            *value = frame + pos + 2;
            *vlen = frame[pos + 1];
            return 1;
        }
        pos += 2 + frame[pos + 1];
    }
    return 0;
}

#endif /* PCL_TLV_H */
