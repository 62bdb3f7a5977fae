package backend;

import static backend.Backend.HOST;
import static backend.Backend.make;

import com.torsalia.urbani.model.FacilitiesModel;
import com.torsalia.urbani.model.json.ChiefComplaintModel;
import com.torsalia.urbani.model.json.ConferenceDetail;
import com.torsalia.urbani.model.json.Country;
import com.torsalia.urbani.model.json.DarkFeatures;
import com.torsalia.urbani.model.json.LanguageEntry;
import com.torsalia.urbani.model.json.PartnerColors;
import com.torsalia.urbani.model.json.PartnerConfig;
import com.torsalia.urbani.model.json.PharmacyData;
import com.torsalia.urbani.model.json.ServiceLine;
import com.torsalia.urbani.model.json.SurveyQuestion;

import com.torsalia.urbani.web.WebApi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's demo catalogue: partners with their settings, service lines with prices, lists,
 * pharmacies, facilities, survey questions and the Pexip room. Built fresh on every reset.
 */
final class Seed {

    /** A partner as the stand-in keeps it: what the app is sent, plus server-side settings. */
    static final class PartnerEntry {
        final String id, name, appUrl, color;
        final PartnerConfig config;
        /** Registration answers 510 and the account waits for its confirmation mail. */
        final boolean confirmMail;
        final List<ServiceLine> serviceLines = new ArrayList<>();

        PartnerEntry(String id, String name, String appUrl, String color, PartnerConfig config, boolean confirmMail) {
            this.id = id;
            this.name = name;
            this.appUrl = appUrl;
            this.color = color;
            this.config = config;
            this.confirmMail = confirmMail;
        }

        boolean isNewApi() {
            return Integer.parseInt(id) >= WebApi.BASE_URL_SWITCHER;
        }
    }

    final Map<String, PartnerEntry> partners = new LinkedHashMap<>();
    /** Service line name (lower case) → price of the visit in dollars. */
    final Map<String, Float> prices = new HashMap<>();
    /** Coupon code (upper case) → {amount off, percent off}. */
    final Map<String, float[]> coupons = new HashMap<>();
    final Map<String, List<String>> states = new LinkedHashMap<>();
    final List<Country> countries = new ArrayList<>();
    final List<String> insurers = Arrays.asList("Aetna", "Blue Cross Blue Shield", "Cigna", "Humana", "Medicare",
            "UnitedHealthcare");
    final List<PharmacyData> pharmacies = new ArrayList<>();
    final Map<String, List<FacilitiesModel>> facilities = new HashMap<>();
    final Map<String, List<ChiefComplaintModel>> complaints = new HashMap<>();
    final List<SurveyQuestion> survey = new ArrayList<>();
    /** conference_id → {enterprise_id, room}. */
    final Map<String, Object[]> rooms = new HashMap<>();
    final Map<String, List<String>> medicalLists = new LinkedHashMap<>();

    Seed() {
        PartnerEntry a = partner("1001", "Riverside Health", "http://partner-a.example/", "#1E88E5", "#FF7043",
                "common", 1, 1, 6, false, "Hello! A Riverside doctor will see you shortly.", false);
        serviceLine(a, "General Medicine", "Family practice", "Standard", true, true, true, false, 49f);
        serviceLine(a, "Urgent Care", "Emergency medicine", "Urgent Care", true, true, true, false, 79f);
        serviceLine(a, "Counseling", "Psychology", "No Documentation", false, false, false, true, 0f);
        PartnerEntry b = partner("1002", "Lakeside Clinics", "http://partner-b.example/", "#43A047", "#FDD835",
                "adhoc", 0, 0, 6, true, "Welcome to Lakeside Clinics.", false);
        serviceLine(b, "General Medicine", "Family practice", "Standard", false, true, false, false, 39f);
        serviceLine(b, "Dermatology", "Skin care", "Standard", true, false, false, false, 59f);
        PartnerEntry c = partner("5001", "Northwind Care", "http://partner-c.example/", "#8E24AA", "#26C6DA",
                "common", 1, 1, 8, false, "Northwind Care: your visit starts here.", true);
        serviceLine(c, "Primary Care", "Internal medicine", "Standard", true, true, true, false, 45f);
        serviceLine(c, "Urgent Care", "Emergency medicine", "Urgent Care", true, true, true, false, 75f);
        serviceLine(c, "Behavioral Health", "Psychiatry", "No Documentation", false, false, false, true, 0f);

        coupons.put("SAVE10", new float[]{10f, 0f});
        coupons.put("HALFOFF", new float[]{0f, 50f});
        coupons.put("FREEVISIT", new float[]{0f, 100f});

        states.put("US", Arrays.asList("Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado",
                "Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
                "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan",
                "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey",
                "New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania",
                "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia",
                "Washington", "West Virginia", "Wisconsin", "Wyoming"));
        states.put("CA", Arrays.asList("Alberta", "British Columbia", "Manitoba", "New Brunswick",
                "Newfoundland and Labrador", "Nova Scotia", "Ontario", "Prince Edward Island", "Quebec", "Saskatchewan"));
        states.put("MX", Arrays.asList("Baja California", "Chihuahua", "Jalisco", "Nuevo Leon", "Sonora", "Yucatan"));
        states.put("MC", new ArrayList<String>());
        String[][] names = {{"US", "United States"}, {"CA", "Canada"}, {"MX", "Mexico"}, {"MC", "Monaco"}};
        for (String[] n : names) {
            countries.add(make(Country.class, "nameShort", n[0], "nameLong", n[1], "statesCount", states.get(n[0]).size()));
        }

        String[][] ph = {
                {"PH-1001", "Main Street Pharmacy", "12 Main St", "Springfield", "Illinois", "62701"},
                {"PH-1002", "Lincoln Drugs", "400 Lincoln Ave", "Springfield", "Illinois", "62704"},
                {"PH-1003", "Bayview Pharmacy", "88 Bay St", "San Francisco", "California", "94133"},
                {"PH-1004", "Golden Gate Drugstore", "1500 Van Ness Ave", "San Francisco", "California", "94109"},
                {"PH-1005", "Hudson Pharmacy", "220 Hudson St", "New York", "New York", "10013"},
                {"PH-1006", "Lone Star Pharmacy", "700 Congress Ave", "Austin", "Texas", "78701"},
                {"PH-1007", "Peachtree Apothecary", "1010 Peachtree St", "Atlanta", "Georgia", "30309"},
                {"PH-1008", "Harbor Health Pharmacy", "5 Harbor Way", "Seattle", "Washington", "98101"}};
        for (String[] p : ph) {
            pharmacies.add(make(PharmacyData.class, "pharmacyId", p[0], "name", p[1], "address1", p[2], "city", p[3],
                    "state", p[4], "zip", p[5]));
        }

        facility(a, "F-11", "Riverside Downtown Clinic", "100 River Rd", "Springfield", "Illinois", "62701");
        facility(a, "F-12", "Riverside North Campus", "2300 North Ave", "Springfield", "Illinois", "62702");
        facility(c, "F-51", "Northwind Medical Center", "9 Harbor Way", "Seattle", "Washington", "98101");
        facility(c, "F-52", "Northwind Eastside Clinic", "450 Bellevue Way", "Bellevue", "Washington", "98004");
        facility(c, "F-53", "Northwind Tacoma Office", "77 Pacific Ave", "Tacoma", "Washington", "98402");

        complaints("", "Cold or flu", "Cough", "Fever", "Headache", "Sore throat", "Sinus problems", "Allergies");
        complaints("urgent care", "Minor injury", "Burn", "Rash", "Urinary symptoms", "Vomiting or diarrhea",
                "Ear pain", "Eye infection");
        complaints("dermatology", "Acne", "Eczema", "Mole check", "Rash", "Hair loss");
        complaints("counseling", "Anxiety", "Depression", "Stress", "Sleep problems", "Grief");
        complaints("behavioral health", "Anxiety", "Depression", "Stress", "Sleep problems", "Medication review");

        survey.add(make(SurveyQuestion.class, "title", "Visit", "question", "About your visit",
                "itemDescription", "Your visit on %1$s about %2$s", "position", 1, "type", "HTML"));
        survey.add(make(SurveyQuestion.class, "title", "Provider", "question", "How satisfied are you with your provider?",
                "itemDescription", "1 = not at all, 5 = very", "position", 2, "type", "RadioButtonList"));
        survey.add(make(SurveyQuestion.class, "title", "Video", "question", "How was the video and sound quality?",
                "itemDescription", "1 = poor, 5 = excellent", "position", 3, "type", "RadioButtonList"));
        survey.add(make(SurveyQuestion.class, "title", "Comments", "question", "Anything else you would like to tell us?",
                "itemDescription", "Optional", "position", 4, "type", "MultilineTextBox"));

        ConferenceDetail room = new ConferenceDetail();
        // The conference address as alias@node, as the app splits it.
        room.setPexipUrl("7001@127.0.0.1:18080");
        room.setClient("urbani");
        room.setRoomID("7001");
        room.setCallee("Dr. Alice Morgan");
        room.setPin("4321");
        room.setIceUrls("stun:127.0.0.1:3478");
        room.setIceUsername("pexip");
        room.setIceCredential("pexip-secret");
        rooms.put("7001", new Object[]{"5001", room});

        medicalLists.put("medications", Arrays.asList("Acetaminophen", "Albuterol", "Amlodipine", "Amoxicillin",
                "Atorvastatin", "Ibuprofen", "Levothyroxine", "Lisinopril", "Metformin", "Omeprazole", "Sertraline"));
        medicalLists.put("allergies", Arrays.asList("Penicillin", "Sulfa drugs", "Aspirin", "Latex", "Peanuts",
                "Shellfish", "Pollen", "Dust mites"));
        List<String> conditions = Arrays.asList("Asthma", "Diabetes", "Heart disease", "High blood pressure",
                "High cholesterol", "Migraine", "Thyroid disease", "Depression", "Cancer");
        medicalLists.put("patient_conditions", conditions);
        medicalLists.put("patient_family_conditions", conditions);
        medicalLists.put("surgical_history", Arrays.asList("Appendectomy", "Cesarean section", "Gallbladder removal",
                "Hernia repair", "Knee replacement", "Tonsillectomy"));
        medicalLists.put("conditions_for_biological_relatives", Arrays.asList("Mother", "Father", "Sister", "Brother",
                "Grandparent"));
    }

    private PartnerEntry partner(String id, String name, String url, String primary, String accent, String dashboard,
                                 int appointments, int location, int passwordLength, boolean confirmMail,
                                 String greeting, boolean noAttachments) {
        PartnerConfig config = new PartnerConfig();
        config.setTokboxapikey("4" + id + "01");
        config.setFileSizeLimit(10L * 1024 * 1024);
        config.setDemographicsEditableForPatients(1);
        config.setAllowUnscheduledVisits(dashboard);
        config.setShowPharmacySearchStep(1);
        DarkFeatures dark = new DarkFeatures();
        dark.setSheduledAppointments(appointments);
        dark.setClarifyLocationForVisit(location);
        dark.setSatisfactionSurveyEnabled(1);
        config.setDarkFeatures(dark);
        config.setAllowUserRegistration(true);
        config.setWelcomeString(greeting);
        PartnerColors colors = new PartnerColors();
        colors.setCustomizationPrimaryColor(primary);
        colors.setCustomizationAccentColor(accent);
        config.setPartnerColors(colors);
        config.setSupportedLanguages(new ArrayList<>(Arrays.asList(
                make(LanguageEntry.class, "code", "en", "name", "English", "enabled", true),
                make(LanguageEntry.class, "code", "es", "name", "Español", "enabled", true))));
        config.setPasswordLength(passwordLength);
        config.setMedicalHistoryFormEnabled(1);
        config.setNoAttachments(noAttachments);
        // The logo and banner take the accent, so they stand out on screens in the primary colour.
        PartnerEntry p = new PartnerEntry(id, name, url, accent, config, confirmMail);
        partners.put(id, p);
        return p;
    }

    private void serviceLine(PartnerEntry p, String name, String speciality, String formType, boolean insurance,
                             boolean pharmacy, boolean medicalHistory, boolean noAttachments, float price) {
        ServiceLine s = make(ServiceLine.class);
        s.setName(name);
        s.setSpeciality(speciality);
        s.setOrder(String.valueOf(p.serviceLines.size() + 1));
        s.setFormType(formType);
        s.setCustomContent("<p>" + name + " at " + p.name + ": please stay close to your phone.</p>");
        s.setInsuranceEnabled(insurance);
        s.setPharmacyEnabled(pharmacy);
        s.setMedicalHistoryFormEnabled(medicalHistory);
        s.setAttachmentDisabled(noAttachments);
        p.serviceLines.add(s);
        prices.put(p.id + "/" + name.toLowerCase(), price);
    }

    private void facility(PartnerEntry p, String id, String name, String street, String city, String state, String zip) {
        List<FacilitiesModel> list = facilities.get(p.id);
        if (list == null) {
            facilities.put(p.id, list = new ArrayList<>());
        }
        list.add(make(FacilitiesModel.class, "id", id, "name", name, "street", street, "street2", "", "city", city,
                "region", state, "postalCode", zip, "country", "US"));
    }

    private void complaints(String serviceLine, String... names) {
        List<ChiefComplaintModel> list = new ArrayList<>();
        for (String n : names) {
            list.add(new ChiefComplaintModel(n, "CC-" + (Math.abs(n.hashCode()) % 9000 + 1000)));
        }
        complaints.put(serviceLine, list);
    }

    static String icon(PartnerEntry p, String kind) {
        return HOST + "/static/" + p.id + "/" + kind + ".png";
    }
}
