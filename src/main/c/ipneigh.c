/*
 * libipneigh: writes the IPv4 neighbour table to a file descriptor in `ip neigh` form,
 * one line per entry: "IP dev IFACE lladdr MAC STATE" (no lladdr for unresolved entries).
 * The table is dumped with a netlink RTM_GETNEIGH request sent straight to the kernel,
 * without bind(). The descriptor is closed on every path; 0 means the dump was written.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <sys/socket.h>
#include <linux/netlink.h>
#include <linux/rtnetlink.h>
#include <linux/neighbour.h>

static const char *state_name(unsigned short state) {
    switch (state) {
        case NUD_INCOMPLETE: return "INCOMPLETE";
        case NUD_REACHABLE: return "REACHABLE";
        case NUD_STALE: return "STALE";
        case NUD_DELAY: return "DELAY";
        case NUD_PROBE: return "PROBE";
        case NUD_FAILED: return "FAILED";
        case NUD_NOARP: return "NOARP";
        case NUD_PERMANENT: return "PERMANENT";
        default: return "NONE";
    }
}

static int dump_neighbours(FILE *out) {
    int sock = socket(AF_NETLINK, SOCK_RAW | SOCK_CLOEXEC, NETLINK_ROUTE);
    if (sock < 0) {
        return -1;
    }
    struct {
        struct nlmsghdr header;
        struct ndmsg message;
    } request;
    memset(&request, 0, sizeof(request));
    request.header.nlmsg_len = NLMSG_LENGTH(sizeof(struct ndmsg));
    request.header.nlmsg_type = RTM_GETNEIGH;
    request.header.nlmsg_flags = NLM_F_REQUEST | NLM_F_DUMP;
    request.header.nlmsg_seq = 1;
    request.message.ndm_family = AF_INET;
    struct sockaddr_nl kernel;
    memset(&kernel, 0, sizeof(kernel));
    kernel.nl_family = AF_NETLINK;
    if (sendto(sock, &request, request.header.nlmsg_len, 0, (struct sockaddr *) &kernel, sizeof(kernel)) < 0) {
        close(sock);
        return -1;
    }
    char buffer[16384];
    for (;;) {
        ssize_t length = recv(sock, buffer, sizeof(buffer), 0);
        if (length <= 0) {
            close(sock);
            return -1;
        }
        struct nlmsghdr *header = (struct nlmsghdr *) buffer;
        for (; NLMSG_OK(header, (unsigned int) length); header = NLMSG_NEXT(header, length)) {
            if (header->nlmsg_type == NLMSG_DONE) {
                close(sock);
                return 0;
            }
            if (header->nlmsg_type == NLMSG_ERROR) {
                close(sock);
                return -1;
            }
            if (header->nlmsg_type != RTM_NEWNEIGH) {
                continue;
            }
            struct ndmsg *neighbour = NLMSG_DATA(header);
            // Like `ip neigh` without "nud all": NOARP (loopback, broadcast) and NONE entries are left out.
            if (neighbour->ndm_family != AF_INET || (neighbour->ndm_state & (0xFF & ~NUD_NOARP)) == 0) {
                continue;
            }
            char ip[INET_ADDRSTRLEN] = "";
            char mac[3 * 32] = "";
            struct rtattr *attribute = (struct rtattr *) ((char *) neighbour + NLMSG_ALIGN(sizeof(struct ndmsg)));
            int attributeLength = (int) (header->nlmsg_len - NLMSG_LENGTH(sizeof(struct ndmsg)));
            for (; RTA_OK(attribute, attributeLength); attribute = RTA_NEXT(attribute, attributeLength)) {
                if (attribute->rta_type == NDA_DST) {
                    inet_ntop(AF_INET, RTA_DATA(attribute), ip, sizeof(ip));
                } else if (attribute->rta_type == NDA_LLADDR) {
                    unsigned char *bytes = RTA_DATA(attribute);
                    int count = (int) RTA_PAYLOAD(attribute);
                    int position = 0;
                    for (int i = 0; i < count && i < 32; i++) {
                        position += sprintf(mac + position, i == 0 ? "%02x" : ":%02x", bytes[i]);
                    }
                }
            }
            if (ip[0] == '\0') {
                continue;
            }
            char interfaceName[IF_NAMESIZE] = "";
            if (if_indextoname((unsigned int) neighbour->ndm_ifindex, interfaceName) == NULL) {
                snprintf(interfaceName, sizeof(interfaceName), "if%d", neighbour->ndm_ifindex);
            }
            if (mac[0] != '\0') {
                fprintf(out, "%s dev %s lladdr %s %s\n", ip, interfaceName, mac, state_name(neighbour->ndm_state));
            } else {
                fprintf(out, "%s dev %s %s\n", ip, interfaceName, state_name(neighbour->ndm_state));
            }
        }
    }
}

JNIEXPORT jint JNICALL Java_com_tools_netgel_netx_MainActivity_00024DiscoveryDevicesAsyncTask_nativeIPNeigh(JNIEnv *env, jobject thiz, jint fd) {
    (void) env;
    (void) thiz;
    FILE *out = fdopen(fd, "w");
    if (out == NULL) {
        close(fd);
        return -1;
    }
    int result = dump_neighbours(out);
    if (fclose(out) != 0) {
        return -1;
    }
    return result == 0 ? 0 : -1;
}
