package game.devices

/**
 * One game device as the PC lists it on the game-center port. [id] is the PC's own index and is
 * sent back when a controller is added or the game is started; rows of one [groupId] share the
 * header [groupName].
 */
data class GameDevice(
    val id: Int,
    val groupId: Int,
    val groupName: String,
    val name: String
)
