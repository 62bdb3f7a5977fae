/*
 * Stand-in for the Vidyo client library (libVidyoClientApp) that the app's native layer drives;
 * the real one is a closed SDK for Android devices. It keeps the state a guest call has: started
 * library, login, conference, media and device settings. No media flows.
 */
#include <stdio.h>
#include <string.h>

#include "vidyo_client.h"

static struct vidyo_client client;

struct vidyo_client *vidyo_client_start(const char *ca_file)
{
    FILE *ca = ca_file != NULL ? fopen(ca_file, "r") : NULL;
    if (ca == NULL) {
        return NULL;
    }
    fclose(ca);
    memset(&client, 0, sizeof client);
    client.started = 1;
    client.speaker_volume = 0xFFFF;
    client.auto_login = 1;
    client.video_streams = 1;
    return &client;
}

struct vidyo_client *vidyo_client_get(void)
{
    return client.started ? &client : NULL;
}

int vidyo_client_login(struct vidyo_client *c, const char *portal)
{
    if (c == NULL || portal == NULL || portal[0] == '\0') {
        return 0;
    }
    snprintf(c->portal, sizeof c->portal, "%s", portal);
    c->logged_in = 1;
    return 1;
}

int vidyo_client_join(struct vidyo_client *c, const char *room)
{
    if (c == NULL || !c->logged_in || room == NULL || room[0] == '\0') {
        return 0;
    }
    snprintf(c->room, sizeof c->room, "%s", room);
    c->in_conference = 1;
    return 1;
}

void vidyo_client_stop(struct vidyo_client *c)
{
    if (c != NULL) {
        memset(c, 0, sizeof *c);
    }
}
