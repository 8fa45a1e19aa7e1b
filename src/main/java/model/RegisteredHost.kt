package model

/**
 * A PC registered with the user's cloud account, as listed by GET /api/v1/hosts. The fields
 * keep the server's strings; the read-only names are the ones the connect screen uses.
 */
class RegisteredHost {
    var hostId: String? = null
    var emailVerifiedAt: String? = null
    var alias: String? = null
    var description: String? = null
    var os: String? = null
    var osVersion: String? = null
    var clientVersion: String? = null
    var syncedAt: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var syncServer: String? = null
    var latestGiveDate: String? = null

    /** Target id for the signalling server. */
    val serverId: String?
        get() = hostId

    val userName: String?
        get() = alias

    val name: String?
        get() = alias

    /** Host of the signalling server, without the scheme. */
    val address: String?
        get() = syncServer

    val version: String?
        get() = clientVersion

    /** "yyyy-MM-dd HH:mm:ss" in UTC. */
    val lastActiveTime: String?
        get() = syncedAt
}
