/*
 * Wraps an HttpCookie, which is not Serializable itself, so it can go through Java serialization.
 * Both cookie fields are transient, and the custom writeObject and readObject write and read the
 * cookie's attributes one at a time. A deserialized instance holds its cookie in clientCookie,
 * which getCookie returns in preference to the one passed to the constructor.
 */
package com.belrilor.dbviewer.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Serializable HttpCookie
 */
public class SerializableHttpCookie implements Serializable {
    /**
     * After deserialization this stays null, because the constructor does not run and readObject
     * sets only clientCookie.
     */
    private transient final HttpCookie cookie;
    private transient HttpCookie clientCookie;

    /**
     * Constructor
     * @param cookie Original Cookie object
     */
    public SerializableHttpCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Get Cookie object
     * @return Cookie object
     */
    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    /**
     * Write to stream
     * @param out Output stream
     * @throws IOException Exception
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The stream carries no field names, so this order has to match the order in which
        // readObject reads the values back.
        HttpCookie cookie = getCookie();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    /**
     * Read from stream
     * @param in Input stream
     * @throws IOException Exception
     * @throws ClassNotFoundException Exception
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        // Name and value go to the HttpCookie constructor, which throws on a null or invalid name.
        // The remaining attributes are then set in the order writeObject wrote them.
        clientCookie = new HttpCookie(name, value);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setCommentURL((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setMaxAge(in.readLong());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setPortlist((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
        clientCookie.setDiscard(in.readBoolean());
    }
}
