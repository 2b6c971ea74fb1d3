// One address book entry
class Contact {
    String name;
    String number;
    String email;
    int operator;

    Contact() {
    }
}
