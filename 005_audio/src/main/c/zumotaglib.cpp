// libzumotaglib: the JNI side of com.elrador.audio.TagLib, on TagLib (Debian libtag1-dev).
//
//   AudioMetadata TagLib.nativeTag(String path)          tags, length, bitrate and cover art
//   List<FileSegment> TagLib.getMP3MetadataSegments(String path)   byte ranges of ID3v2/APE/ID3v1
//   List<FileSegment> TagLib.getMP4MetadataSegments(String path)   byte range of the "moov" atom
//
// AudioMetadata is built with its no-argument constructor and its fields are set by name
// (title, album, artist, albumArtist, genre: String; year, track, disk, songLength (s),
// bitrate (kbps): int; coverArt: AudioMetadata$CoverArt(byte[])). A file TagLib cannot read
// gives null.

#include <jni.h>

#include <cstdio>
#include <cstdlib>
#include <cstring>

#include <taglib/fileref.h>
#include <taglib/tag.h>
#include <taglib/tpropertymap.h>
#include <taglib/mpegfile.h>
#include <taglib/id3v2tag.h>
#include <taglib/id3v2header.h>
#include <taglib/apetag.h>
#include <taglib/apefooter.h>
#include <taglib/attachedpictureframe.h>
#include <taglib/mp4file.h>
#include <taglib/mp4tag.h>
#include <taglib/mp4coverart.h>
#include <taglib/flacfile.h>
#include <taglib/flacpicture.h>

namespace {

// Java string from a TagLib string, through UTF-16 so characters outside the BMP survive.
jstring toJava(JNIEnv *env, const TagLib::String &s) {
    TagLib::ByteVector utf16 = s.data(TagLib::String::UTF16BE);
    jsize n = utf16.size() / 2;
    jchar *chars = new jchar[n > 0 ? n : 1];
    for (jsize i = 0; i < n; i++) {
        chars[i] = (jchar) (((unsigned char) utf16[2 * i] << 8) | (unsigned char) utf16[2 * i + 1]);
    }
    jstring result = env->NewString(chars, n);
    delete[] chars;
    return result;
}

std::string fromJava(JNIEnv *env, jstring s) {
    const char *utf = env->GetStringUTFChars(s, NULL);
    std::string result(utf ? utf : "");
    if (utf) env->ReleaseStringUTFChars(s, utf);
    return result;
}

void setString(JNIEnv *env, jclass cls, jobject obj, const char *name, const TagLib::String &value) {
    jfieldID id = env->GetFieldID(cls, name, "Ljava/lang/String;");
    jstring s = toJava(env, value);
    env->SetObjectField(obj, id, s);
    env->DeleteLocalRef(s);
}

void setInt(JNIEnv *env, jclass cls, jobject obj, const char *name, int value) {
    env->SetIntField(obj, env->GetFieldID(cls, name, "I"), value);
}

// First number of a "3/12"-style value.
int leadingInt(const TagLib::PropertyMap &props, const char *key) {
    TagLib::PropertyMap::ConstIterator it = props.find(key);
    if (it == props.end() || it->second.isEmpty()) return 0;
    return atoi(it->second.front().toCString(true));
}

TagLib::String firstValue(const TagLib::PropertyMap &props, const char *key) {
    TagLib::PropertyMap::ConstIterator it = props.find(key);
    if (it == props.end() || it->second.isEmpty()) return TagLib::String();
    return it->second.front();
}

// The front cover, else the first picture, of the formats that embed pictures.
TagLib::ByteVector coverArt(TagLib::File *file) {
    if (TagLib::MPEG::File *mpeg = dynamic_cast<TagLib::MPEG::File *>(file)) {
        if (mpeg->hasID3v2Tag()) {
            const TagLib::ID3v2::FrameList &frames = mpeg->ID3v2Tag()->frameListMap()["APIC"];
            TagLib::ByteVector first;
            for (TagLib::ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
                TagLib::ID3v2::AttachedPictureFrame *pic = dynamic_cast<TagLib::ID3v2::AttachedPictureFrame *>(*it);
                if (!pic) continue;
                if (pic->type() == TagLib::ID3v2::AttachedPictureFrame::FrontCover) return pic->picture();
                if (first.isEmpty()) first = pic->picture();
            }
            return first;
        }
    } else if (TagLib::MP4::File *mp4 = dynamic_cast<TagLib::MP4::File *>(file)) {
        TagLib::MP4::Tag *tag = mp4->tag();
        if (tag && tag->contains("covr")) {
            TagLib::MP4::CoverArtList covers = tag->item("covr").toCoverArtList();
            if (!covers.isEmpty()) return covers.front().data();
        }
    } else if (TagLib::FLAC::File *flac = dynamic_cast<TagLib::FLAC::File *>(file)) {
        TagLib::List<TagLib::FLAC::Picture *> pictures = flac->pictureList();
        TagLib::ByteVector first;
        for (TagLib::List<TagLib::FLAC::Picture *>::ConstIterator it = pictures.begin(); it != pictures.end(); ++it) {
            if ((*it)->type() == TagLib::FLAC::Picture::FrontCover) return (*it)->data();
            if (first.isEmpty()) first = (*it)->data();
        }
        return first;
    }
    return TagLib::ByteVector();
}

jobject newSegmentList(JNIEnv *env) {
    jclass listClass = env->FindClass("java/util/ArrayList");
    return env->NewObject(listClass, env->GetMethodID(listClass, "<init>", "()V"));
}

void addSegment(JNIEnv *env, jobject list, long long start, long long end) {
    jclass segClass = env->FindClass("com/elrador/audio/FileSegment");
    jobject seg = env->NewObject(segClass, env->GetMethodID(segClass, "<init>", "(JJ)V"), (jlong) start, (jlong) end);
    jclass listClass = env->GetObjectClass(list);
    env->CallBooleanMethod(list, env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z"), seg);
    env->DeleteLocalRef(seg);
}

unsigned long long readBE(const unsigned char *b, int n) {
    unsigned long long v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | b[i];
    return v;
}

} // namespace

extern "C" {

JNIEXPORT jobject JNICALL Java_com_elrador_audio_TagLib_nativeTag(JNIEnv *env, jclass, jstring jpath) {
    if (jpath == NULL) return NULL;
    std::string path = fromJava(env, jpath);

    TagLib::FileRef ref(path.c_str(), true, TagLib::AudioProperties::Average);
    if (ref.isNull() || !ref.file()->isValid()) return NULL;

    jclass cls = env->FindClass("com/elrador/audio/AudioMetadata");
    if (cls == NULL) return NULL;
    jobject meta = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    if (meta == NULL) return NULL;

    TagLib::Tag *tag = ref.tag();
    if (tag) {
        TagLib::PropertyMap props = ref.file()->properties();
        setString(env, cls, meta, "title", tag->title());
        setString(env, cls, meta, "album", tag->album());
        setString(env, cls, meta, "artist", tag->artist());
        setString(env, cls, meta, "albumArtist", firstValue(props, "ALBUMARTIST"));
        setString(env, cls, meta, "genre", tag->genre());
        setInt(env, cls, meta, "year", (int) tag->year());
        setInt(env, cls, meta, "track", (int) tag->track());
        setInt(env, cls, meta, "disk", leadingInt(props, "DISCNUMBER"));
    }

    TagLib::AudioProperties *audio = ref.audioProperties();
    if (audio) {
        setInt(env, cls, meta, "songLength", audio->lengthInSeconds());
        setInt(env, cls, meta, "bitrate", audio->bitrate());
    }

    TagLib::ByteVector picture = coverArt(ref.file());
    if (!picture.isEmpty()) {
        jbyteArray bytes = env->NewByteArray(picture.size());
        env->SetByteArrayRegion(bytes, 0, picture.size(), (const jbyte *) picture.data());
        jclass coverClass = env->FindClass("com/elrador/audio/AudioMetadata$CoverArt");
        jobject cover = env->NewObject(coverClass, env->GetMethodID(coverClass, "<init>", "([B)V"), bytes);
        env->SetObjectField(meta, env->GetFieldID(cls, "coverArt", "Lcom/elrador/audio/AudioMetadata$CoverArt;"), cover);
    }
    return meta;
}

JNIEXPORT jobject JNICALL Java_com_elrador_audio_TagLib_getMP3MetadataSegments(JNIEnv *env, jclass, jstring jpath) {
    if (jpath == NULL) return NULL;
    std::string path = fromJava(env, jpath);
    TagLib::MPEG::File file(path.c_str(), false);
    if (!file.isValid()) return NULL;

    jobject list = newSegmentList(env);
    long long length = file.length();
    if (file.hasID3v2Tag()) {
        addSegment(env, list, 0, file.ID3v2Tag()->header()->completeTagSize());
    }
    long long end = length;
    if (file.hasID3v1Tag()) {
        end = length - 128;
    }
    if (file.hasAPETag()) {
        long long apeSize = file.APETag()->footer()->completeTagSize();
        addSegment(env, list, end - apeSize, end);
    }
    if (file.hasID3v1Tag()) {
        addSegment(env, list, length - 128, length);
    }
    return list;
}

JNIEXPORT jobject JNICALL Java_com_elrador_audio_TagLib_getMP4MetadataSegments(JNIEnv *env, jclass, jstring jpath) {
    if (jpath == NULL) return NULL;
    std::string path = fromJava(env, jpath);
    FILE *f = fopen(path.c_str(), "rb");
    if (f == NULL) return NULL;

    // Walks the top-level atoms; the metadata (udta/meta/ilst) lives in "moov".
    jobject list = newSegmentList(env);
    long long offset = 0;
    unsigned char header[16];
    while (fseeko(f, offset, SEEK_SET) == 0 && fread(header, 1, 8, f) == 8) {
        unsigned long long size = readBE(header, 4);
        if (size == 1) {
            if (fread(header + 8, 1, 8, f) != 8) break;
            size = readBE(header + 8, 8);
        } else if (size == 0) {
            fseeko(f, 0, SEEK_END);
            size = ftello(f) - offset;
        }
        if (size < 8) break;
        if (memcmp(header + 4, "moov", 4) == 0) {
            addSegment(env, list, offset, offset + (long long) size);
        }
        offset += (long long) size;
    }
    fclose(f);
    return list;
}

} // extern "C"
