/* Stand-in for the Vidyo client library's interface (see vidyo_client.c). */
#ifndef VIDYO_CLIENT_H
#define VIDYO_CLIENT_H

struct vidyo_client {
    int started, logged_in, in_conference, media_started;
    int auto_login, share_events, video_streams, preview, camera_muted, echo_cancellation, toolbar_hidden;
    int auto_camera, auto_microphone, auto_speaker;
    int speaker_volume, camera_device, orientation, width, height;
    char portal[512], room[256];
};

/* Starts the library with the CA bundle at ca_file; NULL when the bundle cannot be read. */
struct vidyo_client *vidyo_client_start(const char *ca_file);
/* The started library, or NULL. */
struct vidyo_client *vidyo_client_get(void);
/* 1 when logged in to the portal. */
int vidyo_client_login(struct vidyo_client *c, const char *portal);
/* 1 when the logged-in client has joined the room. */
int vidyo_client_join(struct vidyo_client *c, const char *room);
void vidyo_client_stop(struct vidyo_client *c);

#endif
