/*
 * An example servlet that builds a MoaSign from the page's retdata and the caller's session. It
 * then prints one line each for the signature check, for the address check against the remote
 * address, and for the value of the field named by the field parameter. Any failure is rethrown as
 * a ServletException, and GET is handled like POST.
 */
package com.lordara.moasign.sdk.example;

import com.lordara.moasign.sdk.MoaSign;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SDK 사용 예제: 페이지가 받은 전자서명 결과(retdata)를 같은 세션의 요청 정보로 검증한다.
 * 파라미터 : retdata (getResult 응답), field (값을 출력할 항목 이름)
 */
public class MoaSignExample extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession creates a session if there is none; retdata must come from this same
            // session for its request data to be found.
            MoaSign moaSign = new MoaSign(request.getParameter("retdata"), request.getSession());
            String field = request.getParameter("field");

            out.println("verify=" + moaSign.verify());
            out.println("checkIP=" + moaSign.checkIP(request.getRemoteAddr()));
            out.println(field + "=" + moaSign.getParameter(field));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
