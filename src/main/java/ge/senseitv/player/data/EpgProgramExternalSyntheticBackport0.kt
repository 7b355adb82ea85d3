package ge.senseitv.player.data
