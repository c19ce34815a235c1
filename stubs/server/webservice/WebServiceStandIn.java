/*
 * Stand-in for the company's SOAP web service (.asmx), a server that can't be had here: a small
 * HTTP server on 127.0.0.1 that answers, as SOAP 1.1, every method the app calls, computing each
 * reply from the plain files of its data folder (stubs/data/webservice) and the request.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/** The company web service: login portals and the data service, one server for all companies. */
public final class WebServiceStandIn {

    static final String NAMESPACE = "http://webservice.example/";
    static final String WEB_APP_PREFIX = "http://www.fleetportal.example/";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer http;
    private final File data;
    private final Map<String, String> registeredPasswords = new ConcurrentHashMap<>();
    private final List<Map<String, String>> suggestions = Collections.synchronizedList(new ArrayList<>());

    private WebServiceStandIn(HttpServer http, File data) {
        this.http = http;
        this.data = data;
    }

    public static WebServiceStandIn start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WebServiceStandIn server = new WebServiceStandIn(http, dataDir);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data/webservice");
        System.out.println("Web service stand-in at " + start(port, dir).url());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, e.g. http://127.0.0.1:8080/ (the portal login paths go below it). */
    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    /** The data service URL handed out to a company's users at login. */
    public String serviceUrl(String company) {
        return url() + company + "/WebService/Service.asmx";
    }

    /** The safety suggestions received so far, one field map each. */
    public List<Map<String, String>> suggestions() {
        return suggestions;
    }

    public void stop() {
        http.stop(0);
    }

    private static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            // Every non-POST request, a ?wsdl GET included, gets a SOAP fault here, unlike an
            // ASP.NET .asmx service, which answers GET with its help page or, for ?wsdl, its WSDL.
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Fault("Only SOAP POST requests are served");
            }
            Document doc;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler());
                doc = builder.parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                throw new Fault("Malformed SOAP request: " + e.getMessage());
            }
            // Only the SOAP 1.1 envelope namespace is looked for, so a SOAP 1.2 request finds no
            // Body and gets the "empty Body" fault, unlike an ASP.NET .asmx service, which accepts
            // SOAP 1.2 as well.
            List<Element> calls = children(doc.getElementsByTagNameNS(SOAP, "Body").item(0));
            if (calls.isEmpty()) {
                throw new Fault("The SOAP Body is empty");
            }
            // The method is taken from the name of the first element in the Body and the
            // SOAPAction header is never read, unlike an ASP.NET .asmx service, which by default
            // picks the method from SOAPAction.
            String method = calls.get(0).getLocalName();
            String result = dispatch(method, calls.get(0), (Element) doc.getElementsByTagNameNS(SOAP, "Header").item(0),
                    exchange.getRequestURI().getPath());
            reply = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result
                    + "</" + method + "Result></" + method + "Response>";
        } catch (Fault | IOException | RuntimeException e) {
            code = 500;
            reply = "<soap:Fault><faultcode>soap:" + (e instanceof Fault ? "Client" : "Server") + "</faultcode><faultstring>"
                    + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Returns the content of the method's Result element: escaped text or nested elements. */
    private String dispatch(String method, Element call, Element header, String path) throws Fault, IOException {
        switch (method) {
            case "EmployeeLogin":
                return b64(employeeLogin(path.split("/").length > 1 ? path.split("/")[1] : "", call));
            case "CheckUserWithCompany": {
                Map<String, String> user = user(param(call, "companyName"), param(call, "username"));
                boolean ok = user != null && passwordSet(user) && password(user).equals(param(call, "password"));
                return b64(ok ? loginDocument(user) : "<Login><Status>False</Status></Login>");
            }
            case "CredentialIsValid": {
                Map<String, String> company = serviceAccount(param(call, "webServiceUsername"), param(call, "webServicePassword"));
                boolean ok = company != null && param(call, "webAppUrl").replaceAll("/$", "").equalsIgnoreCase(webAppUrl(company))
                        && param(call, "webServiceUrl").equalsIgnoreCase(serviceUrl(company.get("code")));
                return b64("<CredentialIsValid><Status>" + ok + "</Status></CredentialIsValid>");
            }
            default:
                break;
        }
        Map<String, String> company = serviceAccount(param(header, "Username"), param(header, "Password"));
        if (company == null) {
            throw new Fault("Invalid AuthHeader: unknown web service username or password");
        }
        String code = company.get("code");
        switch (method) {
            case "CheckUserNew": {
                Map<String, String> u = user(code, param(call, "username"));
                if (u == null || !passwordSet(u) || !password(u).equals(param(call, "password"))) {
                    return "<UserDetails><Status>False</Status></UserDetails>";
                }
                return "<UserDetails><Status>True</Status>" + el("Departments", u.get("departments")) + "<Person>"
                        + el("Pid", u.get("pid")) + el("FName", u.get("fname")) + el("LName", u.get("lname"))
                        + el("Email1", u.get("email")) + el("Phone1", u.get("phone")) + "</Person></UserDetails>";
            }
            case "GetDate":
                return esc(new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.US).format(new Date()));
            case "GetFireBaseCustomToken": {
                long now = System.currentTimeMillis() / 1000;
                Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
                String claims = "{\"uid\":\"" + code + ":" + company.get("serviceUser") + "\",\"company\":\"" + code
                        + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
                // The token's header says alg none and it ends with an empty signature, unlike the
                // custom tokens Firebase Authentication accepts, which must be signed with RS256
                // by a service account key.
                return esc(enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + enc.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".");
            }
            case "GetUserDetailsForAccident": {
                StringBuilder xml = new StringBuilder("<PersonDetails>");
                if (user(code, param(call, "assessorid")) != null) {
                    for (Map<String, String> p : people(code)) {
                        xml.append("<Person>").append(el("pid", p.get("pid"))).append(el("pno", p.get("pno")))
                                .append(el("fname", p.get("fname"))).append(el("mname", p.get("mname")))
                                .append(el("lname", p.get("lname"))).append(el("isManager", p.get("isManager")))
                                .append(el("hasAppEmailPermission", p.get("hasAppEmailPermission")))
                                .append(el("phone", p.get("phone"))).append("</Person>");
                    }
                }
                return esc(xml.append("</PersonDetails>").toString());
            }
            case "GetAppEmailManagerGroups": {
                StringBuilder xml = new StringBuilder("<RecommendationsManagerGroups>");
                if (user(code, param(call, "assessorid")) != null) {
                    for (Map<String, String> g : rows("managergroups.txt", code)) {
                        xml.append("<ManagerGroup>").append(el("groupid", g.get("groupid")))
                                .append(el("groupname", g.get("groupname"))).append("</ManagerGroup>");
                    }
                }
                return xml.append("</RecommendationsManagerGroups>").toString();
            }
            case "GetVehicle": {
                StringBuilder xml = new StringBuilder("<Vehicles>");
                for (Map<String, String> v : rows("vehicles.txt", code)) {
                    xml.append("<Vehicle>").append(el("Id", v.get("id"))).append(el("Name", v.get("name")))
                            .append(el("Type", v.get("type"))).append(el("DivisionName", v.get("division"))).append("</Vehicle>");
                }
                return xml.append("</Vehicles>").toString();
            }
            case "GetRoutesForAccident": {
                StringBuilder xml = new StringBuilder("<Routes>");
                for (Map<String, String> r : rows("routes.txt", code)) {
                    xml.append("<Route>").append(el("Id", r.get("id"))).append(el("Name", r.get("name")))
                            .append(el("Description", r.get("description"))).append(el("DivisionId", r.get("divisionId")))
                            .append(el("DivisionName", r.get("divisionName"))).append("</Route>");
                }
                return esc(xml.append("</Routes>").toString());
            }
            case "GetAccidentData": {
                StringBuilder xml = new StringBuilder("<AccidentForm>");
                for (String form : forms(code)) {
                    xml.append(form, form.indexOf("<AccidentAssessmentForm"), form.length());
                }
                return esc(xml.append("</AccidentForm>").toString());
            }
            case "GetLatestAppVersion": {
                String version = "0";
                for (Map<String, String> v : rows("appversions.txt", param(call, "clientName"))) {
                    if (v.get("appType").equalsIgnoreCase(param(call, "appType"))) {
                        version = v.get("version");
                    }
                }
                return el("AppVersion", version);
            }
            case "GetAssessorPrivilages": {
                Map<String, String> u = user(code, param(call, "assessorId"));
                boolean known = u != null && "True".equalsIgnoreCase(u.get("assessor"))
                        && formIds(code).contains(param(call, "assessmentFormID"));
                List<String> privileges = known ? List.of(u.get("privileges").split(",")) : List.of();
                return privileges.contains("trainer") + "," + privileges.contains("reporter");
            }
            case "VaidateAccidentAssessment":
                return esc(validate(code, param(call, "param")));
            case "GetModulePermission": {
                Map<String, String> u = user(code, param(call, "pid"));
                StringBuilder xml = new StringBuilder("<Modules>");
                for (Map<String, String> m : rows("modules.txt", code)) {
                    List<String> pnos = List.of(m.get("pnos").split(","));
                    boolean granted = u != null && (pnos.contains("*") || pnos.contains(u.get("pno")));
                    xml.append(el(m.get("module"), String.valueOf(granted)));
                }
                return xml.append("</Modules>").toString();
            }
            case "GetAwsKey": {
                List<Map<String, String>> keys = rows("aws.txt", code);
                if (keys.isEmpty()) {
                    throw new Fault("No S3 keys for company " + code);
                }
                return el("awsKey", keys.get(0).get("awsKey")) + el("secretKey", keys.get(0).get("secretKey"));
            }
            case "VerifyPassword":
                return String.valueOf(company.get("trackingPassword").equals(param(call, "value")));
            case "SafetySuggestionType": {
                StringBuilder xml = new StringBuilder("<SuggestionTypes>");
                for (Map<String, String> t : rows("suggestiontypes.txt", code)) {
                    xml.append("<SuggestionType>").append(el("TypeName", t.get("typeName"))).append("</SuggestionType>");
                }
                return xml.append("</SuggestionTypes>").toString();
            }
            case "SaveSafetySuggestionWithAttachment": {
                List<Element> fields = children(call.getElementsByTagNameNS("*", "SafetySuggestionData").item(0));
                if (fields.isEmpty()) {
                    throw new Fault("SafetySuggestionData is required");
                }
                Map<String, String> record = new LinkedHashMap<>();
                record.put("company", code);
                for (Element f : fields) {
                    record.put(f.getLocalName(), f.getTextContent());
                }
                synchronized (suggestions) {
                    suggestions.add(record);
                    return String.valueOf(suggestions.size());
                }
            }
            default:
                throw new Fault("Unknown method: " + method);
        }
    }

    private String employeeLogin(String companyCode, Element call) throws IOException {
        Map<String, String> u = user(companyCode, param(call, "Pno"));
        String password = param(call, "Password");
        String first = param(call, "FirstName");
        String last = param(call, "LastName");
        String refused = "<Login><Status>False</Status></Login>";
        if (u == null) {
            return refused;
        }
        if (passwordSet(u)) {
            if (password.isEmpty()) {
                return "<Login><Status>False</Status><IsPasswordSet>True</IsPasswordSet></Login>";
            }
            return password.equals(password(u)) ? loginDocument(u) : refused;
        }
        if (first.isEmpty() || last.isEmpty()) {
            return "<Login><Status>False</Status><IsPasswordSet>False</IsPasswordSet></Login>";
        }
        if (!first.equalsIgnoreCase(u.get("fname")) || !last.equalsIgnoreCase(u.get("lname"))) {
            return refused;
        }
        if (!password.isEmpty()) {
            registeredPasswords.put(u.get("company").toUpperCase() + "|" + u.get("pno").toUpperCase(), password);
        }
        return loginDocument(u);
    }

    /** The login reply of EmployeeLogin and CheckUserWithCompany; Person's children are read by position. */
    private String loginDocument(Map<String, String> u) throws IOException {
        Map<String, String> company = rows("companies.txt", u.get("company")).get(0);
        String name = u.get("fname") + " " + u.get("lname");
        return "<Login><Status>True</Status>" + el("IsAssessor", u.get("assessor")) + el("Departments", u.get("departments"))
                + "<Person>" + el("Pid", u.get("pid")) + el("Pno", u.get("pno")) + el("FName", u.get("fname"))
                + el("LName", u.get("lname")) + el("Email", u.get("email")) + el("Phone", u.get("phone"))
                + el("Department", u.get("departments")) + "</Person>" + el("PersonName", name + "," + u.get("pid"))
                + el("WebAppUrl", webAppUrl(company)) + el("WebServiceUrl", serviceUrl(company.get("code")))
                + el("Username", company.get("serviceUser")) + el("Password", company.get("servicePassword")) + "</Login>";
    }

    /** Checks the fields of the assessment about to be submitted; answers "true,..." or "false,message". */
    private String validate(String code, String param) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*:\\s*'([^']*)'").matcher(param);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        List<String> pids = new ArrayList<>();
        for (Map<String, String> p : people(code)) {
            pids.add(p.get("pid"));
        }
        String driver = fields.getOrDefault("DriverId", "null");
        String supervisor = fields.getOrDefault("SupervisorId", "null");
        if (driver.isEmpty() || driver.equals("null")) {
            return "false,The driver is missing";
        }
        if (!pids.contains(driver)) {
            return "false,Unknown driver " + driver.replace(",", " ");
        }
        if (supervisor.isEmpty() || supervisor.equals("null") || !pids.contains(supervisor)) {
            return "false,Unknown supervisor " + supervisor.replace(",", " ");
        }
        if (!fields.getOrDefault("LoggerId", "").startsWith("Android_")) {
            return "false,Unknown logger device";
        }
        try {
            Date start = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(fields.getOrDefault("StartDateTime", ""));
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            if (!start.before(tomorrow.getTime())) {
                return "false,The start date is in the future";
            }
        } catch (ParseException e) {
            return "false,The start date and time are not valid";
        }
        return "true,Assessment is valid";
    }

    /** Rows of a "|"-separated table whose first line names the columns; "#" lines are comments. */
    private List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\|", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** The rows of a table whose first column (the company) is the given code. */
    private List<Map<String, String>> rows(String name, String company) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table(name)) {
            if (row.values().iterator().next().equalsIgnoreCase(company)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<String, String> serviceAccount(String username, String password) throws IOException {
        for (Map<String, String> c : table("companies.txt")) {
            if (!username.isEmpty() && c.get("serviceUser").equals(username) && c.get("servicePassword").equals(password)) {
                return c;
            }
        }
        return null;
    }

    private Map<String, String> user(String company, String pno) throws IOException {
        for (Map<String, String> u : rows("users.txt", company)) {
            if (!pno.isEmpty() && u.get("pno").equalsIgnoreCase(pno)) {
                return u;
            }
        }
        return null;
    }

    private String password(Map<String, String> u) {
        return registeredPasswords.getOrDefault(u.get("company").toUpperCase() + "|" + u.get("pno").toUpperCase(), u.get("password"));
    }

    private boolean passwordSet(Map<String, String> u) {
        return "True".equalsIgnoreCase(u.get("passwordSet"))
                || registeredPasswords.containsKey(u.get("company").toUpperCase() + "|" + u.get("pno").toUpperCase());
    }

    /** The people of a company: people.txt, then each user not listed there by pno. */
    private List<Map<String, String>> people(String company) throws IOException {
        List<Map<String, String>> people = rows("people.txt", company);
        List<String> pnos = new ArrayList<>();
        for (Map<String, String> p : people) {
            pnos.add(p.get("pno").toUpperCase());
        }
        for (Map<String, String> u : rows("users.txt", company)) {
            if (!pnos.contains(u.get("pno").toUpperCase())) {
                Map<String, String> p = new LinkedHashMap<>(u);
                p.put("isManager", "N");
                p.put("hasAppEmailPermission", "N");
                people.add(p);
            }
        }
        return people;
    }

    private List<String> forms(String company) throws IOException {
        List<String> forms = new ArrayList<>();
        File[] files = new File(data, "forms/" + company).listFiles((dir, n) -> n.endsWith(".xml"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                forms.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return forms;
    }

    private List<String> formIds(String company) throws IOException {
        List<String> ids = new ArrayList<>();
        for (String form : forms(company)) {
            Matcher m = Pattern.compile("<AssessmentFormID>\\s*([^<]*?)\\s*</AssessmentFormID>").matcher(form);
            while (m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    private static String webAppUrl(Map<String, String> company) {
        return WEB_APP_PREFIX + company.get("code") + "/Website";
    }

    /** The element children of a node. */
    private static List<Element> children(Node parent) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        return children;
    }

    /** The text of the first element of that local name below the given one; "" when absent. */
    private static String param(Element parent, String localName) {
        NodeList found = parent == null ? null : parent.getElementsByTagNameNS("*", localName);
        return found == null || found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    private static String el(String name, String text) {
        return text == null || text.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String b64(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }
}
