/*
 * Stand-in for the OSRM route server, which can't be reached here. It answers the request that
 * MapActivity makes, <base><lon1>,<lat1>;<lon2>,<lat2>?..., with one route along the straight line
 * between the two points: its great-circle length, and its duration at a fixed speed. It serves on
 * 127.0.0.1; MapActivity is pointed at it through the osrm.base.url system property.
 */
package osrm

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object RouteServer {
    private const val PATH = "/route/v1/driving/"
    private const val EARTH_RADIUS_METRES = 6371008.8
    private const val METRES_PER_SECOND = 10.0
    private const val POINTS = 5

    /** Starts the server, once per process, and gives the base URL of its routes. */
    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext(PATH) { exchange ->
            val body = route(exchange.requestURI.path.removePrefix(PATH)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}$PATH"
    }

    /**
     * The query string is ignored, so the geometry is always GeoJSON whatever geometries= asks,
     * unlike OSRM.
     */
    private fun route(coordinates: String): String {
        val (lon1, lat1, lon2, lat2) = coordinates.split(',', ';').map(String::toDouble)
        val line = (0 until POINTS).joinToString(",") { i ->
            val f = i / (POINTS - 1.0)
            "[${lon1 + (lon2 - lon1) * f},${lat1 + (lat2 - lat1) * f}]"
        }
        val distance = greatCircle(lat1, lon1, lat2, lon2)
        return """{"code":"Ok","routes":[{"geometry":{"type":"LineString","coordinates":[$line]},""" +
            """"distance":$distance,"duration":${distance / METRES_PER_SECOND}}]}"""
    }

    private fun greatCircle(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return 2 * EARTH_RADIUS_METRES * asin(sqrt(h))
    }
}
